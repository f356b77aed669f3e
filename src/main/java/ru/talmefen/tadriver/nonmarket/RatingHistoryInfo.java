/*
 * Holds one rating history event. It maps the event name from the data to an EventType and maps an
 * EventType to a localized label for display.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;

class RatingHistoryInfo {
    long id;
    String date;
    String expireDate;
    /**
     * Must be non-null before eventTypeStr is called, because a switch on a null enum throws
     * NullPointerException.
     */
    EventType eventType;
    /**
     * Signed change in rating; RatingHistoryAdapter picks the sign prefix and colour from it.
     */
    int points;
    String order_id;
    String comment;

    /**
     * Matching is exact and case-sensitive: "review" gives review, while "Review" or any unknown
     * name gives undef. A null name throws NullPointerException in the string switch.
     */
    static EventType parseEventType(String eventName){
        switch (eventName){
            case "intensity_add":return EventType.intensity_add;
            case "intensity_take":return EventType.intensity_take;
            case "branded_car":return EventType.branded_car;
            case "licensed_car":return EventType.licensed_car;
            case "review":return EventType.review;
            case "long_landing":return EventType.long_landing;
            case "late_order":return EventType.late_order;
            case "refuse_order":return EventType.refuse_order;
            case "refuse_defer_order":return EventType.refuse_defer_order;
            case "driver_late":return EventType.driver_late;
            case "defer_driver_late":return EventType.defer_driver_late;
            case "time_factor":return EventType.time_factor;
            case "autotake":return EventType.autotake;
            case "user_defined":return EventType.user_defined;
            default: return EventType.undef;
        }
    }

    /**
     * Every current constant has a case with its own string resource, so the empty-string default
     * is reached only by a constant that has no case.
     */
    String eventTypeStr(Context ctx){
        switch (this.eventType){
            case undef: return ctx.getString(R.string.rating_event_undef);
            case intensity_add: return ctx.getString(R.string.rating_event_intensity_add);
            case intensity_take: return ctx.getString(R.string.rating_event_intensity_take);
            case branded_car: return ctx.getString(R.string.rating_event_branded_car);
            case licensed_car: return ctx.getString(R.string.rating_event_licensed_car);
            case review: return ctx.getString(R.string.rating_event_review);
            case long_landing: return ctx.getString(R.string.rating_event_long_landing);
            case late_order: return ctx.getString(R.string.rating_event_late_order);
            case refuse_order: return ctx.getString(R.string.rating_event_refuse_order);
            case refuse_defer_order: return ctx.getString(R.string.rating_event_refuse_defer_order);
            case driver_late: return ctx.getString(R.string.rating_event_driver_late);
            case defer_driver_late: return ctx.getString(R.string.rating_event_defer_driver_lat);
            case time_factor: return ctx.getString(R.string.rating_event_time_factor);
            case autotake: return ctx.getString(R.string.rating_event_autotake);
            case user_defined: return ctx.getString(R.string.rating_event_user_defined);
            default: return "";
        }
    }

    /**
     * undef is the fallback parseEventType returns for names it does not recognize.
     */
    enum EventType {
        undef, intensity_add, intensity_take, branded_car, licensed_car, review, long_landing,
        late_order, refuse_order, refuse_defer_order, driver_late, defer_driver_late, time_factor, autotake, user_defined
    }
}
