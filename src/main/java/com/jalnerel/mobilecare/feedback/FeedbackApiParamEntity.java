/*
 * Request entity for a feedback API call that holds content, type, email and device info, and
 * whose type is set to feedback.
 */
package com.jalnerel.mobilecare.feedback;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class FeedbackApiParamEntity extends BaseApiParamEntity {
    public String content;
    public String feedbacktype;
    public String email;
    public String deviceinfo;

    public FeedbackApiParamEntity() {
        setType("feedback");
    }
}
