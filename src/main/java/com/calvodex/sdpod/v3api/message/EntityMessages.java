/*
 * Collects the result messages for one entity during an API call and turns them into the status
 * block of the JSON response. Callers add entries through the add methods, which wrap localized
 * text, plain text, exceptions or JSON payloads in Message objects. Each entry is appended to one
 * shared list and keeps the order in which it was added. getMessagesJSON then serializes that list
 * and uses getFinalStatus to fold it into one overall status.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.formula.parser.Lexer;
import com.calvodex.sdpod.v3api.formula.parser.Parser;
import com.calvodex.sdpod.v3api.formula.visitor.Evaluator;
import com.calvodex.sdpod.v3api.formula.visitor.Validator;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {

	private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());

	private Long entityID;
	/**
	 * Package-visible and returned as-is by getMessages, so code outside the add methods can also
	 * change this list.
	 */
	List<Message> messages = new ArrayList<>();

	/**
	 * When true and a non-empty entity name is set, getMessagesJSON writes both the id and the
	 * name.
	 */
	private boolean isSubRequestMessage = false;

	private String entityName = null;

	public EntityMessages() {

	}

	public EntityMessages(Long entityId) {
		this.entityID = entityId;
	}

	public EntityMessages(Long entityId, String entityName, boolean isSubRequestMessage) {
		this.entityID = entityId;
		this.isSubRequestMessage = isSubRequestMessage;
		this.entityName = entityName;
	}

	public void setEntityID(Long entityID) {
		this.entityID = entityID;
	}

	public Long getEntityId() {
		return entityID;
	}

	public void addLocalizedSuccessMessage(String i18nKey) {
		Message msg = new Message(MessageType.SUCCESS, SDResourceBundle.getI18nMsg(i18nKey));
		messages.add(msg);
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey) {
		Message msg = new Message(type, SDResourceBundle.getI18nMsg(i18nKey));
		messages.add(msg);
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey, Object[] params) {
		Message msg = new Message(type, SDResourceBundle.getI18nMsg(i18nKey, params));
		messages.add(msg);
	}

	public void addMessageInEnglish(MessageType messageType, String mesg) {
		Message msg = new Message(messageType, mesg);
		messages.add(msg);
	}

	/**
	 * Maps an exception to a FAILED message. Formula lexer, parser, validator and evaluator errors
	 * get code 4001 on the field field_config.eval. A DataAccessException whose text contains
	 * UNAUTHORIZED_ACCESS gets 4002. Any other exception is logged at SEVERE and reported as 4004
	 * Internal Error.
	 */
	public void addFailure(Exception ex) {
		if (ex instanceof SDPAPIException apiex) {
			Message msg = null;
			// error code 1 marks an aborted operation; nothing is recorded
			if (apiex.getErrorCode() == 1) {
				msg = new Message(MessageType.SUCCESS, apiex.getErrorCode(), "Aborted.");
				return;
			}
			else {
				// The first available source wins: the input field list, then the details text,
				// then a non-empty related-field list, and otherwise the plain message with the
				// single input field.
				if (apiex.getInputFields() != null) {
					msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getInputFields());
				} else if (apiex.getDetails() != null) {
					msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getDetails(), apiex.getInputField());
				} else if (apiex.getRelatedFields() != null && !apiex.getRelatedFields().isEmpty()) {
					msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getRelatedFields());
				} else {
					msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getInputField());
				}
			}

			messages.add(msg);
		} else if (ex instanceof Validator.ValidatorError  || ex instanceof Evaluator.EvaluatorError || ex instanceof Parser.ParserError || ex instanceof Lexer.LexerError) {
			Message msg = new Message(MessageType.FAILED, 4001, ex.getMessage(), "field_config.eval");
				messages.add(msg);
		} else {
			Message msg;
			if (ex instanceof DataAccessException && ex.getMessage() != null && ex.getMessage().contains("UNAUTHORIZED_ACCESS")) {
				msg = new Message(MessageType.FAILED, 4002, "UNAUTHORIZED_ACCESS");
			} else {
				LOGGER.log(Level.SEVERE, "Unknown Error in v3 api", ex);
				msg = new Message(MessageType.FAILED, 4004, "Internal Error");
			}
			messages.add(msg);
		}
	}

	/**
	 * Creates a FAILED message with no text; Message.getMessageJSON looks up the text for the code
	 * when it renders.
	 */
	public void addFailure(int errorCode, String field) {
		Message msg = new Message(errorCode, field);
		messages.add(msg);
	}

	public void addWarning(int errorCode, List fields) {
		Message msg = new Message(MessageType.WARNING, errorCode, fields);
		messages.add(msg);
	}

	/**
	 * The id is written for bulk calls so that each result can be matched to its entity. Example:
	 * one FAILED message with entityID 7 in a bulk call gives id "7", status "failed", status_code
	 * 4000 and a one-item messages array. With no messages, the messages key is left out and the
	 * status is success.
	 */
	public JSONObject getMessagesJSON(EntityOperation operation, boolean isBulkOp) {
		JSONObject entityMsg = new JSONObject();
		JSONArray  arr       = null;
		int        count     = messages.size();
		if (count != 0) {
			arr = new JSONArray();
			for (int i = 0; i < count; i++) {
				Message msg = messages.get(i);
				arr.put(msg.getMessageJSON());
			}
		}
		MessageType finalStatus = getFinalStatus();
		if (entityID != null && isBulkOp) {
			entityMsg.put("id", String.valueOf(entityID));
		}
		// Sub-request results also carry the name; a name that is null or empty suppresses both
		// keys on this path.
		if (entityID != null && isSubRequestMessage && (entityName != null && !entityName.equals(""))) {
			entityMsg.put("id", String.valueOf(entityID));
			entityMsg.put("name", String.valueOf(entityName));
		}
		entityMsg.put("status", finalStatus.name().toLowerCase());
		entityMsg.put("status_code", finalStatus.getStatusCode());
		if (arr != null) {
			entityMsg.put("messages", arr);
		}
		return entityMsg;
	}

	/**
	 * Any REDIRECT returns at once; otherwise FAILED outranks WARNING, which outranks every other
	 * type. Example: WARNING, FAILED, SUCCESS gives FAILED; INFO alone gives SUCCESS; an empty
	 * list gives SUCCESS.
	 */
	public MessageType getFinalStatus() {
		MessageType finalStatus = MessageType.SUCCESS;
		int         count       = messages.size();
		if (count == 0) {
			return finalStatus;
		}
		for (int i = 0 ; i < count; i++) {
			Message msg = messages.get(i);
			if(msg.getMessageType() == MessageType.REDIRECT ) {
				return MessageType.REDIRECT;
			}
			if(msg.getMessageType() == MessageType.FAILED ) {
				finalStatus = MessageType.FAILED;
			}
			else if(msg.getMessageType() == MessageType.WARNING ) {
				if(finalStatus != MessageType.FAILED) {
					finalStatus = MessageType.WARNING;
				}
			}
			else {
				if(finalStatus != MessageType.FAILED && finalStatus != MessageType.WARNING) {
					finalStatus = MessageType.SUCCESS;
				}
			}
		}
		return finalStatus;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessageObject(MessageType messageType, int errCode, JSONObject messageObject) {
		Message msg = new Message(messageType, errCode, messageObject);
		messages.add(msg);
	}

	public void addMessageObject(MessageType messageType, int errCode, String message, JSONObject messageObject) {
		Message msg = new Message(messageType, errCode, message, messageObject);
		messages.add(msg);
	}

	public void addMessageObj(Message msg) {
		messages.add(msg);
	}

}
