/*
 * Carries one entity change event (request URI and its parsed form, operation, before and after
 * beans, request policy, user id and a parameter bag) and converts it to and from a protobuf
 * message. Three private constructors match three sources: a live APIRequest through getQEvent,
 * the Builder, which assembles a URIParseResult from parts and fills in a missing user id and
 * event type, and a protobuf message, which reparses the URI and computes the field diff at once.
 * The parameter bag keeps a back-reference to its event so it can pull transient values from the
 * originating APIRequest, which only the live-request path sets. The field diff is otherwise
 * computed lazily on first read.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.proto.Qevent;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * clone deep-copies the beans, policy, parameters and parse result, so a listener can alter its
 * copy without touching the event other listeners see.
 */
public final class QEvent implements Cloneable{
	private static final Logger LOGGER = Logger.getLogger(QEvent.class.getName());
	
	private EventType eventType;
	private String requestURI;
	private EntityOperation operation;
	private EntityBeanObject oldBean;
	private EntityBeanObject newBean;
	private APIRequestPolicy requestPolicy;
	private Long userId;
	private QParamObject paramObject;
	private URIParseResult uriParseResult;
	/**
	 * Null until getFieldDiff or the proto constructor computes it; not written to the proto.
	 */
	private transient Map<String, FieldDiff> fieldDiff;
	private transient String subscriber;
	/**
	 * Set only by the live-request constructor; events from the Builder or a proto carry null
	 * here, and QParamObject.copyFromRequest then has no request to read from.
	 */
	private transient APIRequest apiRequest;

	/**
	 * Operation, policy and user id come from the request itself. eventType is stored as given,
	 * with no fallback to EventType.getEventType, and fieldDiff is left for lazy computation.
	 */
	private QEvent(URIParseResult uriParseResult, String requestURI, APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean, EventType eventType) {
		this.eventType = eventType;
		this.uriParseResult = uriParseResult;
		this.requestURI = requestURI;
		this.operation = apiRequest.operation;
		this.oldBean = oldBean;
		this.newBean = newBean;
		this.requestPolicy = apiRequest.requestPolicy;
		this.userId = apiRequest.userId;
		// The back-reference lets copyFromRequest reach apiRequest through getAPIRequest.
		this.paramObject = new QParamObject(this);
		this.apiRequest = apiRequest;
	}
	
	// Internal constructor used by Builder
	private QEvent(EventType eventType, URIParseResult uriParseResult, EntityOperation operation, EntityBeanObject oldBean, EntityBeanObject newBean, APIRequestPolicy requestPolicy, Long userId, QParamObject paramObject) throws Exception {
		this.uriParseResult = uriParseResult;
		// The URI string is rebuilt from the parts the Builder set, so the event has no original
		// request text.
		this.requestURI = uriParseResult.toURIString();
		this.operation = operation;
		this.oldBean = oldBean;
		this.newBean = newBean;
		this.requestPolicy = requestPolicy;
		if (userId == null) {
			// A Builder with no user id attributes the event to whoever is logged in on the
			// current thread context.
			this.userId = APIContext.getLoggedInUserId();
		} else {
			this.userId = userId;
		}
		if (paramObject == null) {
			this.paramObject = new QParamObject(this);
		} else {
			this.paramObject = paramObject;
			// The caller's parameter object is shared, not copied, and is re-pointed at this
			// event.
			paramObject.setEvent(this);
		}
		if (eventType == null) {
			// Must stay last: getEventType receives this half-built event, and every other field
			// is assigned by now.
			this.eventType = EventType.getEventType(this);
		} else {
			this.eventType = eventType;
		}
	}
	
	
	// For internal use only.
	private QEvent(EventType eventType, String requestURI, EntityOperation operation, EntityBeanObject oldBean, EntityBeanObject newBean, APIRequestPolicy requestPolicy, Long userId, QParamObject paramObject) throws Exception {
		this.eventType = eventType;
		this.requestURI = requestURI;
		this.operation = operation;
		this.oldBean = oldBean;
		this.newBean = newBean;
		this.requestPolicy = requestPolicy;
		this.userId = userId;
		this.paramObject = paramObject;
		
		this.uriParseResult = EntityLocator.getURIParseResult(requestURI);
		this.fieldDiff = FieldDiff.getDiff(oldBean, newBean);
	}
	
	public EventType getEventType() {
		return this.eventType;
	}
	
	public EntityOperation getOperation() {
		return this.operation;
	}
	
	public EntityBeanObject getNewBean() {
		return this.newBean;
	}
	
	public String getRequestURI() {
		return this.requestURI;
	}
	
	public EntityBeanObject getOldBean() {
		return this.oldBean;
	}
	
	public APIRequestPolicy getRequestPolicy() {
		return this.requestPolicy;
	}
	
	public QParamObject getParamObject() {
		return this.paramObject;
	}
	
	public Long getUserId() {
		return this.userId;
	}
	
	public Entity getEntity() {
		return this.uriParseResult.entity;
	}
	
	public Long getEntityId() {
		return this.uriParseResult.entityId;
	}
	
	public String getConvenienceOperationName() {
		return this.uriParseResult.convenienceOperationName;
	}
	
	public String getConvenienceOperationParam() {
		return this.uriParseResult.convenienceOperationParam;
	}
	
	public NavigationInfo getNavigationInfo() {
		return this.uriParseResult.navigationInfo;
	}
	
	/**
	 * A failed diff is swallowed and null returned. The field stays null, so the next call tries
	 * again.
	 */
	public Map<String, FieldDiff> getFieldDiff() {
		if (this.fieldDiff == null) {
			try {
				this.fieldDiff = FieldDiff.getDiff(this.oldBean, this.newBean);
			} catch(Exception e) {
				// ignore
			}
		}
		return this.fieldDiff;
	}
	
	public String getSubscriber() {
		return this.subscriber;
	}
	
	/**
	 * Package-private so QParamObject can reach the request without exposing it publicly.
	 */
	APIRequest getAPIRequest() {
		return this.apiRequest;
	}
	
	public void setSubscriber(String subscriber) {
		this.subscriber = subscriber;
	}

	/**
	 * Drops every parameter by replacing the bag with an empty one bound to this event.
	 */
	public void flushParamObject() {
		this.paramObject = new QParamObject(this);
	}
	
	/**
	 * Any failure while parsing the request or building the event is logged at SEVERE and turned
	 * into a null return, so callers must check for null before publishing.
	 */
	public static QEvent getQEvent(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean, EventType eventType) {
		try {
			URIParseResult uriParseResult = new URIParseResult(apiRequest);
			String requestURI = uriParseResult.toURIString();
			return new QEvent(uriParseResult, requestURI, apiRequest, oldBean, newBean, eventType);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, String.format("QEvent for Entity: %s with event type %s failed to publish it's changes.", apiRequest.entity, eventType), e);
			return null;
		}
	}
	
	/**
	 * eventType, requestURI and operation are written unconditionally and must be non-null.
	 * Optional fields are set only when present. The parse result and the transient fields are not
	 * sent; the receiver rebuilds them from the URI.
	 */
	public static Qevent.QEventProto getQEventProto(QEvent qEvent) {
		Qevent.QEventProto.Builder builder = Qevent.QEventProto.newBuilder();
		builder.setEventType(qEvent.eventType.getProto());
		builder.setRequestURI(qEvent.requestURI);
		builder.setOperation(qEvent.operation.getProto());
		
		if (qEvent.oldBean != null) {
			builder.setOldBean(EntityBeanObject.getEntityBeanObjectProto(qEvent.oldBean));
		}
		if (qEvent.newBean != null) {
			builder.setNewBean(EntityBeanObject.getEntityBeanObjectProto(qEvent.newBean));
		}
		if (qEvent.requestPolicy != null) {
			builder.setRequestPolicy(APIRequestPolicy.getAPIRequestPolicyProto(qEvent.getRequestPolicy()));
		}
		if (qEvent.userId != null) {
			builder.setUserId(qEvent.userId);
		}
		builder.addAllParamObject(QParamObject.getQParamObjectProto(qEvent.getParamObject()));
		return builder.build();
	}
	
	public static QEvent getQEvent(Qevent.QEventProto qEventProto) throws Exception {
		// Enums map by name, so each proto enum constant must have a Java constant of the same
		// name, or valueOf throws IllegalArgumentException.
		EventType eventType = EventType.valueOf(qEventProto.getEventType().name());
		String requestURI = qEventProto.getRequestURI();
		EntityOperation operation = EntityOperation.valueOf(qEventProto.getOperation().name());
		
		EntityBeanObject oldBean = null;
		if(qEventProto.hasOldBean()) {
			oldBean = EntityBeanObject.getEntityBeanObject(qEventProto.getOldBean());
		}
		
		EntityBeanObject newBean = null;
		if(qEventProto.hasNewBean()) {
			newBean = EntityBeanObject.getEntityBeanObject(qEventProto.getNewBean());
		}
		
		APIRequestPolicy requestPolicy = null;
		if(qEventProto.hasRequestPolicy()) {
			requestPolicy = APIRequestPolicy.getAPIRequestPolicy(qEventProto.getRequestPolicy());
		}
		
		// The proto getter returns the field default when unset, not null, so a null user id on
		// the sending side does not come back as null.
		Long userId = qEventProto.getUserId();
		QParamObject paramObject = QParamObject.getQParamObject(qEventProto.getParamObjectList());
		
		return new QEvent(eventType, requestURI, operation, oldBean, newBean, requestPolicy, userId, paramObject);
	}
	
	@Override
	public QEvent clone() throws CloneNotSupportedException {
		// super.clone shares fieldDiff, subscriber and apiRequest with the original. The cloned
		// parameter object still points at the original event, because QParamObject.clone keeps
		// its event reference.
		QEvent qEvent = (QEvent) super.clone();
		qEvent.eventType = this.eventType;
		qEvent.requestURI = this.requestURI;
		qEvent.operation = this.operation;
		if (this.oldBean != null) {
			qEvent.oldBean = (EntityBeanObject) this.oldBean.clone();
		}
		if (this.newBean != null) {
			qEvent.newBean = (EntityBeanObject) this.newBean.clone();
		}
		if (this.requestPolicy != null) {
			qEvent.requestPolicy = this.requestPolicy.clone();
		}
		qEvent.userId = this.userId;
		if (this.paramObject != null) {
			qEvent.paramObject = this.paramObject.clone();
		}
		// Cloned unconditionally, so uriParseResult must be non-null.
		qEvent.uriParseResult = this.uriParseResult.clone();
		return qEvent;
	}
	
	@Override
	public String toString() {
		return "{uri="+this.requestURI+", event_type="+this.eventType+"}";
	}
	
	/**
	 * Entity and operation are fixed for the builder's lifetime; everything else is optional.
	 */
	public static Builder newBuilder(Entity entity, EntityOperation operation) {
		return new Builder(entity, operation);
	}
	
	public static final class Builder {
		private EventType eventType;
		private final EntityOperation operation;
		private final Entity entity;
		private Long entityId;
		private NavigationInfo navigationInfo;
		private String convenienceOperationName;
		private String convenienceOperationParam;
		private EntityBeanObject oldBean;
		private EntityBeanObject newBean;
		private APIRequestPolicy requestPolicy;
		private Long userId;
		private QParamObject paramObject;
		
		private Builder(Entity entity, EntityOperation operation) {
			this.entity = entity;
			this.operation = operation;
		}
		
		public EventType eventType() {
			return this.eventType;
		}
		
		public Builder setEventType(EventType eventType) {
			this.eventType = eventType;
			return this;
		}
		
		public EntityOperation operation() {
			return this.operation;
		}
		
		public Entity entity() {
			return this.entity;
		}
		
		public Long entityId() {
			return this.entityId;
		}
		
		public Builder setEntityId(Long entityId) {
			this.entityId = entityId;
			return this;
		}
		
		public NavigationInfo navigationInfo() {
			return this.navigationInfo;
		}
		
		public Builder setNavigationInfo(NavigationInfo navigationInfo) {
			this.navigationInfo = navigationInfo;
			return this;
		}
		
		public String convenienceOperationName() {
			return this.convenienceOperationName;
		}
		
		public Builder setConvenienceOperationName(String convenienceOperationName) {
			this.convenienceOperationName = convenienceOperationName;
			return this;
		}
		
		public String convenienceOperationParam() {
			return this.convenienceOperationParam;
		}
		
		public Builder setConvenienceOperationParam(String convenienceOperationParam) {
			this.convenienceOperationParam = convenienceOperationParam;
			return this;
		}
		
		public EntityBeanObject oldBean() {
			return this.oldBean;
		}
		
		public Builder setOldBean(EntityBeanObject oldBean) {
			this.oldBean = oldBean;
			return this;
		}
		
		public EntityBeanObject newBean() {
			return this.newBean;
		}
		
		public Builder setNewBean(EntityBeanObject newBean) {
			this.newBean = newBean;
			return this;
		}
		
		public APIRequestPolicy requestPolicy() {
			return this.requestPolicy;
		}
		
		public Builder setRequestPolicy(APIRequestPolicy requestPolicy) {
			this.requestPolicy = requestPolicy;
			return this;
		}
		
		public Long userId() {
			return this.userId;
		}
		
		public Builder setUserId(Long userId) {
			this.userId = userId;
			return this;
		}
		
		public QParamObject paramObject() {
			return this.paramObject;
		}
		
		public Builder setParamObject(QParamObject paramObject) {
			this.paramObject = paramObject;
			return this;
		}
		
		/**
		 * entity must be non-null because its path becomes the first token of the URI. A
		 * convenience operation named "close" sets operationWithoutUnderscore to true and "_close"
		 * sets it to false. With no name the flag keeps its default. Exceptions from URI rendering
		 * or event type lookup propagate.
		 */
		public QEvent build() throws Exception {
			URIParseResult uriParseResult = new URIParseResult();
			uriParseResult.entity = this.entity;
			uriParseResult.entityId = this.entityId;
			uriParseResult.convenienceOperationName = this.convenienceOperationName;
			uriParseResult.convenienceOperationParam = this.convenienceOperationParam;
			uriParseResult.navigationInfo = this.navigationInfo;
			uriParseResult.firstTokenInPath = this.entity.getPath();
			if (this.convenienceOperationName != null) {
				uriParseResult.operationWithoutUnderscore = !this.convenienceOperationName.startsWith("_");
			}
			return new QEvent(this.eventType, uriParseResult, this.operation, this.oldBean, this.newBean, this.requestPolicy, this.userId, this.paramObject);
		}
	}
	
}
