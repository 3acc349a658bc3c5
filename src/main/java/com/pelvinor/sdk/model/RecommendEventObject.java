/*
 * Gson model of a recommended-event page: a list of events, each with type, name, id, image count
 * and link, plus an after value and a result code that isValid accepts only when it equals "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendEventObject {
    
    public class Event {
        @SerializedName("eventType")
        public String eventType;

        @SerializedName("event")
        public String event;

        @SerializedName("eventId")
        public String eventId;
        
        @SerializedName("imageCount")
        public Integer imageCount;
        
        @SerializedName("url")
        public String url;
    }
    
    @SerializedName("after")
    public Integer after;
    
    @SerializedName("events")
    public List<Event> events = null;
    
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;
    
    public boolean isValid() {
        return "0".equals(code);
    }
}
