/*
 * Describes one API operation: target entity and id, operation, input, response holder,
 * credential, user and policy flags. A request is built either from a servlet request, which
 * parses the path, records Accept and URI data in APIContext and validates the URL, or internally
 * from InputData and marked as an internal call. Sub-requests for nested data share the parent's
 * user and credential and forward their events to it, so only the top-level request starts and
 * commits a transaction. The expected sequence is beginTxn, then commitTxn to deliver the
 * collected entity and queue events, then endTxn to release the transaction and drop leftovers.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.TxnInterface;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class APIRequest {

	private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

	public EntityOperation operation;
	public Entity entity;
	public Long entityId;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public boolean operationWithoutUnderscore;
	public NavigationInfo navigationInfo;
	public boolean isJson = true;
	public InputData inputData;
	public EntityOrRelationshipResponse er;
	public AuthInfo authInfo;
	public String firstTokenInPath;
	/**
	 * True only for SubApiRequest instances; beginTxn does nothing for them.
	 */
	transient boolean isSubRequest = false;
	transient TxnInterface.SDTransaction transaction = null;
	/**
	 * List order is significant: the four-argument addSubRequest puts high-priority entries at
	 * index 0.
	 */
	public List<SubApiRequest> subRequest = null;
	public APIResult result;
	/**
	 * When false, no transaction is opened, but commitTxn still delivers events, and appendQEvent
	 * queues instead of broadcasting.
	 */
	public boolean beginNewTxn = true;
	public Long userId = null;
	ApiCredential credential = null;
	public List<EntityEvent> allEvents;
	public List<EntityEvent> bulkEvents;
	public List<QEvent> qEvents;
	/**
	 * Counts queue events already broadcast, either directly by appendQEvent or by commitTxn;
	 * together with the queued events this count is capped at 100.
	 */
	private int manualBroadcastCount;
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();
	private transient HashMap<String, Object> customObject = null;
	private boolean fillHtml = true;
	public String reqPath;
	private AgentInfo agentInfo = null;
	public boolean isInternalReq = false;
	public boolean isTrashOperation = false;
	public boolean isRestoreOperation = false;
	/**
	 * Keeps insertion order; read back through getPreDBOperationsIterator.
	 */
	private LinkedList<Object> preDBOperationObjs = new LinkedList<Object>();

	@Deprecated
	public transient List<WorkFlow> postExecuteActions = new ArrayList<WorkFlow>(1);



	protected APIRequest(){

	}

	public boolean isSubRequest() {
		return this.isSubRequest;
	}

	public boolean isTrashOperation() {
		return this.isTrashOperation;
	}

	public boolean isRestoreOperation() {
		return this.isRestoreOperation;
	}

	/**
	 * A null result is ignored; a second result is merged into the first rather than replacing it.
	 */
	public void setResult(APIResult res) {
		if (res != null) {
			if (result != null) {
				result.merge(res);
			} else {
				result = res;
			}
		}
	}

	public void setCredential(ApiCredential credential) {
		this.credential = credential;
	}

	public APIHandler getAPIHandler() throws Exception {
		APIHandler handler = null;
		if (this.entity != null) {
			handler = this.entity.getHandlerInstance();
		}

		return handler;
	}

	public static APIRequest getInstance() throws Exception {
		return null;
	}

	/**
	 * Splits on "/", so "requests/12" gives "requests" while "/requests" gives an empty first
	 * token; path must not be null.
	 */
	public static String getFirstTokenInPath(String path) { 
		String splitted[] = path.split("/");
		return splitted[0];
	}

	/**
	 * storeAcceptsHeaderInfo must run first, because isJson is read back from APIContext further
	 * down; the URI context is also stored before the request is built.
	 */
	public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws Exception {
		APIContext.storeAcceptsHeaderInfo(request);
		String reqPath = request.getPathInfo();

		URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
		// for api context
		APIContext.storeURIContext(uriParseResult);
		APIRequest apiReq = new APIRequest();
		apiReq.reqPath = reqPath;
		apiReq.firstTokenInPath = uriParseResult.firstTokenInPath;
		apiReq.requestPolicy.fromClient = true;//TODO: need to handle to mark an internal call

		apiReq.convenienceOperationName = uriParseResult.convenienceOperationName;
		apiReq.convenienceOperationParam = uriParseResult.convenienceOperationParam;
		apiReq.operationWithoutUnderscore = uriParseResult.operationWithoutUnderscore;
		apiReq.entity = uriParseResult.entity;
		apiReq.entityId = uriParseResult.entityId;
		apiReq.navigationInfo = uriParseResult.navigationInfo;
		apiReq.operation = operation;
		apiReq.isJson = APIContext.isJSON();
		apiReq.inputData = InputData.constructInputData(uriParseResult, request, apiReq.isJson);
		// entity, navigationInfo, firstTokenInPath and inputData must already be set, because
		// getEntityOrRelationshipName and isBulkOperation read them.
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.requestPolicy.skipBasicValidation = false;

		apiReq.agentInfo = new AgentInfo(request);

		// userId comes from the credential when one exists, otherwise from the interface's
		// mandatory user id.
		apiReq.credential = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		if(apiReq.credential != null){
			apiReq.userId = apiReq.credential.getUserId();
		}	else {
			// Assuming the apps won't have any api call without a mandatory user.
			apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
		}
		validateRequest(apiReq);
		// Set to true again after validation, so the request is marked as client-originated
		// whatever validation changed.
		apiReq.requestPolicy.fromClient = true; // resetting this again

		apiReq.requestPolicy.export = uriParseResult.forExport;

		return apiReq;

	}

	/**
	 * The parent info is applied here and again inside the four-argument overload. A non-null
	 * userid overrides the resolved user and reloads the credential.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation, boolean isimport, Long userid) throws Exception{
		if(navigationInfo != null){
			inputData.setParentInfoForBeanObjects(navigationInfo);
		}
		APIRequest apiReq = getInstance(inputData, navigationInfo, skipBasicValidation, operation);
		apiReq.requestPolicy.isImport = isimport;
		if( userid != null ){
			apiReq.userId = userid;
			apiReq.credential =  ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		}
		return apiReq;
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation, boolean isimport, boolean isRetrospectiveImport, Long userid) throws Exception{
		APIRequest apiReq = getInstance(inputData, navigationInfo, skipBasicValidation, operation, isimport, userid);
		apiReq.requestPolicy.isRetrospectiveImport = isRetrospectiveImport;
		return apiReq;
	}	

	/**
	 * Builds an internal request: reqPath, firstTokenInPath and agentInfo stay null, isJson keeps
	 * its default true, and validateRequest is not called.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation) throws Exception{
		if(navigationInfo != null){
			inputData.setParentInfoForBeanObjects(navigationInfo);
		}
		APIRequest apiReq = new APIRequest();
		apiReq.entity = inputData.getEntity();
		apiReq.entityId = inputData.getEntityId();
		apiReq.navigationInfo = navigationInfo;
		apiReq.operation = operation;
		apiReq.inputData = inputData;

		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
		apiReq.credential =  ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		if(apiReq.credential != null){
			apiReq.userId = apiReq.credential.getUserId();
		}	else {
			// Assuming the apps won't have any api call without a mandatory user.
			apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
		}
		apiReq.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL;
		return apiReq;
	}


	// parentField is passed on to the created sub request.
	private APIRequest addSubRequest(Field parentField, InputData inputData) throws Exception{
		// The sub-request receives a cloned policy when the experimental feature is enabled for
		// its entity. Otherwise it gets a fresh policy carrying only isImport, plus requestSource,
		// which the constructor copies. navigationInfo is not set here.
		SubApiRequest apiReq = new SubApiRequest(this, parentField);
		apiReq.entity = inputData.getEntity();
		apiReq.entityId = inputData.getEntityId();
		apiReq.inputData = inputData;
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.operation = this.operation;
		if( ExperimentalFeature.CLONE_REQUEST_POLICY.isEnabledForEntity(apiReq.entity) ){
			apiReq.requestPolicy = this.requestPolicy.clone();						
		}else{
			apiReq.requestPolicy.isImport = this.requestPolicy.isImport;
		}
		if(subRequest == null){
			subRequest = new ArrayList<SubApiRequest>(1);
		}
		subRequest.add(apiReq);
		apiReq.userId = this.userId;
		apiReq.credential = this.credential;
		return apiReq;
	}

	public APIRequest addSubRequest(InputData inputData) throws Exception {

		return (SubApiRequest) addSubRequest(null, inputData);


	}

	/**
	 * The sub-request inherits this request's navigationInfo and applies it as the parent info of
	 * its beans.
	 */
	public APIRequest addSubRequest(Field parentField, InputData inputData, boolean skipBasicValidation) throws Exception {
		SubApiRequest apiReq = (SubApiRequest) addSubRequest(parentField,inputData);
		apiReq.navigationInfo = navigationInfo;
		if(apiReq.navigationInfo != null){
			apiReq.inputData.setParentInfoForBeanObjects(apiReq.navigationInfo);
		}
		apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
		return apiReq;
	}
	/**
	 * With isHighestPriority the sub-request is moved from the end of subRequest to index 0.
	 */
	public APIRequest addSubRequest(Field parentField, InputData inputData, boolean skipBasicValidation, boolean isHighestPriority) throws Exception {
		SubApiRequest apiReq = ( SubApiRequest ) addSubRequest(parentField, inputData, skipBasicValidation);	
		if(isHighestPriority){
			subRequest.remove(apiReq);
			subRequest.add(0, apiReq);	
		}
		return apiReq;
	}

	/**
	 * Bulk means either a bean-object array or an id array is present; inputData must not be null.
	 */
	public boolean isBulkOperation() {
		return ((this.inputData.getBeanObjectArrayInInput() != null) || (this.inputData.getEntityIDs() != null));

	}

	public boolean canBeginTxn(){
		return this.beginNewTxn;
	}


	/**
	 * Plural name for bulk requests, singular otherwise, both derived from navigationInfo, entity
	 * and the first path token.
	 */
	public String getEntityOrRelationshipName() {
		if (this.isBulkOperation()) {
			return APIFrameworkUtil.getPluralName(this.navigationInfo, this.entity, this.firstTokenInPath);
		}
		return APIFrameworkUtil.getSingularName(this.navigationInfo, this.entity, this.firstTokenInPath);
	}

	public void beginTxn() throws Exception {
		// Only a top-level, non-GET request with beginNewTxn set opens a transaction; otherwise
		// transaction stays null.
		if (!this.isSubRequest && this.operation != EntityOperation.GET && beginNewTxn) {
			transaction = ApiInterfaceUtil.getTxnInterfaceImpl().beginTxn();
		}
	}

	/**
	 * Also runs when beginNewTxn is false. In that case no transaction is committed here, but the
	 * events are still delivered. After-DB listeners are skipped for imports unless the import is
	 * retrospective. allEvents and qEvents are cleared after notifying, so each event is delivered
	 * once; the broadcast ones still count towards the limit of appendQEvent.
	 */
	public void commitTxn() throws Exception {
		// Events are delivered only after the commit call returns; if the commit throws, nothing
		// is delivered and the lists remain for endTxn to drop.
		if (this.transaction != null || !beginNewTxn) {
			if(transaction != null){
				ApiInterfaceUtil.getTxnInterfaceImpl().commitTxn(transaction);	
			}
			if(allEvents != null){
				EntityListenerUtil.notifyGlobalEventListeners( allEvents );
				if(!requestPolicy.isImport || requestPolicy.isRetrospectiveImport){
					EntityListenerUtil.notifyAfterDBListeners(allEvents);
				}
				allEvents.clear();
			}
			if( qEvents != null){

				for ( QEvent qEvent  : qEvents) {
					ApiInterfaceUtil.getApiInterfaceImpl().broadcast(qEvent);
				}
				this.manualBroadcastCount += qEvents.size();
				qEvents.clear();
			}
		}
	}

	/**
	 * Clears transaction, allEvents, qEvents and subRequest, so the events of a transaction that
	 * was not committed are dropped. bulkEvents is not touched.
	 */
	public void endTxn() {
		if (transaction != null) {
			ApiInterfaceUtil.getTxnInterfaceImpl().endTxn(transaction);
			transaction = null;
		}
		allEvents = null;
		qEvents = null;
		subRequest = null;
	}

	/**
	 * Returns true without checking the credential when authorization is skipped and no ROLE_CHECK
	 * validation is requested; with no credential the answer is false.
	 */
	public boolean isUserInRole(String role) {
		if( requestPolicy.skipAuthorization && !requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) ){
			// TODO: Need to handle gracefully. the external calls like for the views etc should also be handled.
			return true;
		}
		if (this.credential != null) {
			return this.credential.isUserInRole(role);
		}
		return false;
	}

	/**
	 * Collects the ids to validate. For bulk input it uses the id array, or else the non-null ids
	 * of the beans: beans with ids 5, null and 7 give [5, 7], and beans with no ids give null. A
	 * single request uses its entity id.
	 */
	public static void validateRequest(APIRequest apiRequest) throws Exception {
		Long ids[] = null;
		if (apiRequest.isBulkOperation()) {
			ids = apiRequest.inputData.getEntityIDs();
			if(ids == null && apiRequest.inputData.getBeanObjectArrayInInput() != null){
				List<Long> idsFromBean = new ArrayList<Long>();
				for(EntityBeanObject entityJSON : apiRequest.inputData.getBeanObjectArrayInInput()){
					if(entityJSON.getId() != null){
						idsFromBean.add(entityJSON.getId());
					}
				}
				if(!idsFromBean.isEmpty()){
					ids =  idsFromBean.toArray(new Long[0]);
				}
			}
		} else if (apiRequest.inputData.getEntityId() != null) {
			ids = new Long[] { apiRequest.inputData.getEntityId() };
		}
		APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.entity, ids);

	}

	public void appendEvent(EntityEvent event){
		if(allEvents == null){
			allEvents = new ArrayList<EntityEvent>();
		}
		allEvents.add(event);

	}
	public void appendBulkEvent(EntityEvent event){
		if(bulkEvents == null){
			bulkEvents = new ArrayList<EntityEvent>();
		}
		bulkEvents.add(event);

	}
	/**
	 * A null event is ignored. With a transaction, the event is queued only if the transaction
	 * status is active or the commit has already succeeded. Without a transaction, it is queued
	 * when beginNewTxn is false and broadcast at once otherwise.
	 */
	public void appendQEvent(QEvent qevent){
		if(qEvents== null){
			qEvents = new ArrayList<QEvent>();
		}
		if(qevent != null){
			// Example: 60 queued events plus 40 already broadcast gives 100, so this event is
			// logged and dropped.
			int broadcastCount = qEvents.size() + this.manualBroadcastCount; 
			if(broadcastCount < 100){
				if(transaction != null){
					Transaction txnObj = transaction.getTransactionObj();
					try {
						if(txnObj != null) {
							int status = txnObj.getStatus();
							if(status == javax.transaction.Status.STATUS_ACTIVE || transaction.isCommitSuccess) {
								qEvents.add(qevent);
							}
						}
					} catch (SystemException e) {
					}
				}	else if(!beginNewTxn){
					qEvents.add(qevent);
				}	else {
					ApiInterfaceUtil.getApiInterfaceImpl().broadcast(qevent);
					this.manualBroadcastCount++;
				}	
			}	else	{
				LOGGER.log( Level.INFO,"Event {0} is being dropped from broadcast, since the event threshold of {1} is already attained.", new Object[]{qevent,broadcastCount});
			}
		}
	}

	public void addMessage(EntityMessages message){
		er.addMessages(message);
	}

	public List<EntityEvent> getAllEvents(){
		return allEvents;
	}	


	/**
	 * Non-static inner class. Its event methods forward to the parent, so the top-level request's
	 * commitTxn delivers events raised by nested data.
	 */
	public class SubApiRequest extends APIRequest {
		APIRequest parentReq = null;
		public Field parentField = null;

		public SubApiRequest(APIRequest parentReq,Field parentField) {
			this.parentReq = parentReq;
			this.isSubRequest = true;
			this.parentField = parentField;
			this.requestPolicy.requestSource = parentReq.requestPolicy.requestSource;
		}

		public void appendEvent(EntityEvent event) {
			parentReq.appendEvent(event);
		}

		public void appendBulkEvent(EntityEvent event) {
			parentReq.appendBulkEvent(event);
		}

		public void appendQEvent(QEvent qevent) {
			parentReq.appendQEvent(qevent);
		}


		public APIRequest getParentRequest() {
			return parentReq;
		}

		/**
		 * Each message is recorded on this sub-request's response. Failed ones are also added to
		 * the parent, which passes them further up when it is itself a sub-request.
		 */
		public void addMessage(EntityMessages msg){
			er.addMessages(msg);
			if(msg.getFinalStatus().equals(MessageType.FAILED)){
				parentReq.addMessage(msg);
			}		

		}


	}


	/**
	 * Works like isUserInRole, except that the bypass applies to requests not marked fromClient
	 * instead of those with skipAuthorization.
	 */
	public boolean isUserContainsPermission(Long id,String role) {
		if( !requestPolicy.fromClient && !requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) ){
			return true;
		}
		if (this.credential != null) {
			return this.credential.isUserContainsPermission(id,role);
		}
		return false;
	}

	/**
	 * Returns null both for an absent key and for a key mapped to null.
	 */
	public Object getTransientValue(String key){
		if( customObject != null && customObject.containsKey(key)){
			return customObject.get(key);
		}
		return null;
	}
	public void setTransientValue(String key,Object value){
		if( customObject == null){
			customObject =new HashMap<>();
		}
		customObject.put(key, value);
	}

	public void addToPreDBOperations(Object obj){
		preDBOperationObjs.add(obj);
	}

	public Iterator<Object> getPreDBOperationsIterator(){
		return preDBOperationObjs.listIterator();
	}

	public boolean isFillHtml() {
		return fillHtml;
	}
	public void setFillHtml(boolean fillHtml) {
		this.fillHtml = fillHtml;
	}

	/**
	 * These source checks use equals on requestSource, so requestSource must not be null.
	 */
	public boolean isInternalCall(){
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL);
	}

	public boolean isFromMobileClient(){
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT);
	}
	
	public String getAPIClient(){
		return requestPolicy.apiClient;
	}

	public boolean isFromWebClient(){
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.SDP_CLIENT);
	}

	public boolean isExternalCall() {
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT);
	}
	/**
	 * Copies the transient values of the given request into this request.
	 */
	@Deprecated
	void appendTransientValuesFrom(APIRequest req){
		// Entries from req overwrite entries here with the same key; the value objects themselves
		// are shared between both maps.
		if(req.customObject != null && !req.customObject.isEmpty()){
			if(customObject == null){
				customObject = new HashMap<>();
			}
			for(Map.Entry<String, Object> entry: req.customObject.entrySet()){
				customObject.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public AgentInfo getAgentInfo() {
		return agentInfo;
	}
}
