/*
 * Has no fields and no JsonTypeName, and extends no common response base.
 */
package com.elvavo.management.messages;

import java.io.Serializable;

/**
 * MCES reply to an EarnCreditRequest.
 */
public class MCESEarnCreditResponse implements Serializable {
	private static final long serialVersionUID = 5323373505935727958L;
}
