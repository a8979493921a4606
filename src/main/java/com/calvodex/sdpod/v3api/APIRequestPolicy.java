/*
 * Carries the per-request flags that tell the API layer how to treat a request, plus an ordered
 * list of extra validation types to run. `clone` gives the copy its own validation list, so adding
 * a validation to one copy leaves the other unchanged. The two static methods convert to and from
 * the protobuf `RequestPolicyProto`. Only six flags cross that boundary: skipBasicValidation,
 * skipAuthorization, fromClient, isImport, isCascadeDelete and fromReport. Every other field comes
 * back from a round trip at its default value.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.proto.RequestPolicy;

import java.util.ArrayList;
import java.util.List;

public class APIRequestPolicy implements Cloneable {
    public boolean skipBasicValidation = false;
    public boolean skipAuthorization = false;
    public boolean fromClient = false;
    public boolean isImport = false;
    public boolean isCascadeDelete = false;
    public boolean fromReport = false;
    public boolean export = false;
    public boolean isRetrospectiveImport = false;
    /**
     * This is the only flag that defaults to true; every other boolean starts false.
     */
    public boolean trackInputKeys = true;
    /**
     * Validation types are kept in the order they were included, and the same type can appear more
     * than once.
     */
    private List<APIRequestValidator.ValidationType> validations = new ArrayList<>();
    public RequestSourceEnum requestSource;
    public String apiClient;

    public enum RequestSourceEnum {
        SDP_CLIENT,
        MOBILE_CLIENT,
        INTERNAL_CALL,
        EXTERNAL_CLIENT;

    }

    public void includeValidation(APIRequestValidator.ValidationType validationType) {
        this.validations.add(validationType);
    }

    /**
     * The list returned is the live internal list, so a caller that changes it also changes this
     * policy.
     */
    public List<APIRequestValidator.ValidationType> getValidations() {
        return this.validations;
    }

    @Override
    public APIRequestPolicy clone() throws CloneNotSupportedException {
        // `super.clone` copies fields shallowly, so without the next line the clone and the
        // original would share one validation list.
        APIRequestPolicy reqPolicy = (APIRequestPolicy) super.clone();
        reqPolicy.validations = new ArrayList<>(this.validations);
        return reqPolicy;
    }

    public static RequestPolicy.RequestPolicyProto getAPIRequestPolicyProto(APIRequestPolicy requestPolicy) {
        RequestPolicy.RequestPolicyProto.Builder builder = RequestPolicy.RequestPolicyProto.newBuilder();
        builder.setSkipBasicValidation(requestPolicy.skipBasicValidation);
        builder.setSkipAuthorization(requestPolicy.skipAuthorization);
        builder.setFromClient(requestPolicy.fromClient);
        builder.setIsImport(requestPolicy.isImport);
        builder.setIsCascadeDelete(requestPolicy.isCascadeDelete);
        builder.setFromReport(requestPolicy.fromReport);
        return builder.build();
    }

    /**
     * Starts from a fresh instance, so fields absent from the proto keep their defaults:
     * trackInputKeys true, requestSource and apiClient null, and an empty validation list.
     */
    public static APIRequestPolicy getAPIRequestPolicy(RequestPolicy.RequestPolicyProto requestPolicyProto) {
        APIRequestPolicy requestPolicy = new APIRequestPolicy();
        requestPolicy.skipBasicValidation = requestPolicyProto.getSkipBasicValidation();
        requestPolicy.skipAuthorization = requestPolicyProto.getSkipAuthorization();
        requestPolicy.fromClient = requestPolicyProto.getFromClient();
        requestPolicy.isImport = requestPolicyProto.getIsImport();
        requestPolicy.isCascadeDelete = requestPolicyProto.getIsCascadeDelete();
        requestPolicy.fromReport = requestPolicyProto.getFromReport();
        return requestPolicy;
    }
}
