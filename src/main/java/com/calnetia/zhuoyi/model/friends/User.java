/*
 * Empty model that inherits only Serializable from BaseModel and holds no data.
 */
package com.calnetia.zhuoyi.model.friends;

import com.calnetia.zhuoyi.model.BaseModel;

public class User extends BaseModel{
}
