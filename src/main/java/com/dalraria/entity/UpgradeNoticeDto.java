package com.dalraria.entity;

/** An orchestrator maintenance or upgrade notice. */
public class UpgradeNoticeDto {
    public String template;
    public String startTime;
    public String endTime;
    public String title;
    public String message;

    public String getTemplate() {
        return template;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
