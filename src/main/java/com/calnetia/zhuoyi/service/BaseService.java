/*
 * Empty base class with no fields or methods of its own.
 */
package com.calnetia.zhuoyi.service;

public class BaseService {
}
