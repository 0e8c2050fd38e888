/*
 * Abstract root that makes every model subclass Serializable, with no members of its own.
 */
package com.calnetia.zhuoyi.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
}
