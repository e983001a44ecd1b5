/*
 * Holds two fixed lookup tables, one of 58 analytics event types and one of 43 ordinal-named event
 * parameters, both built once during class initialization for other code to index or iterate.
 */
package app.analytics;

import app.events.EventType;

/**
 * Has only static members, so nothing here needs an instance; both arrays are filled when the
 * class is first initialized.
 */
public class EventCatalog {

    /**
     * Array order is the listed order, so index 0 is AD_CLICK and index 57 is PRIVACY_OPT_OUT;
     * with 58 entries, any index outside 0..57 throws ArrayIndexOutOfBoundsException.
     */
    public static final EventType[] events = new EventType[]{ EventType.AD_CLICK, EventType.AD_IMPRESSION, EventType.AD_REWARDED, EventType.AD_SKIPPED, EventType.CREDITS_SPENT,
            EventType.CREDITS_PURCHASED, EventType.CREDITS_EARNED, EventType.ACHIEVEMENT_UNLOCKED, EventType.LEVEL_COMPLETED, EventType.LEVEL_FAILED, EventType.LEVEL_UP, EventType.LEVEL_STARTED, EventType.LEVEL_SKIP, EventType.SCORE_POSTED,
            EventType.CONTENT_RATED, EventType.CONTENT_VIEWED, EventType.CONTENT_SAVED, EventType.PRODUCT_CUSTOMIZED, EventType.APP_ACTIVATED, EventType.APPLICATION_SUBMITTED,
            EventType.ADD_ITEM_TO_CART, EventType.ADD_ITEM_TO_WISH_LIST, EventType.COMPLETED_CHECKOUT, EventType.PAYMENT_INFO_ADDED, EventType.ITEM_VIEWED, EventType.ITEM_LIST_VIEWED,
            EventType.PURCHASED, EventType.PURCHASE_REFUNDED, EventType.REMOVE_ITEM_FROM_CART, EventType.CHECKOUT_INITIATED, EventType.FUNDS_DONATED, EventType.USER_SCHEDULED, EventType.OFFER_PRESENTED,
            EventType.SUBSCRIPTION_STARTED, EventType.SUBSCRIPTION_ENDED, EventType.GROUP_JOINED, EventType.GROUP_LEFT, EventType.TUTORIAL_STARTED, EventType.TUTORIAL_COMPLETED, EventType.TUTORIAL_STEP_COMPLETED,
            EventType.TUTORIAL_SKIPPED, EventType.LOGIN, EventType.LOGOUT, EventType.USER_REGISTERED, EventType.SEARCH_RESULT_VIEWED, EventType.KEYWORD_SEARCHED, EventType.LOCATION_SEARCHED, EventType.INVITE,
            EventType.SHARE, EventType.LIKE, EventType.COMMENT, EventType.MEDIA_CAPTURED, EventType.MEDIA_STARTED, EventType.MEDIA_STOPPED, EventType.MEDIA_PAUSED,
            EventType.PRIVACY_PROMPT_DISPLAYED,EventType.PRIVACY_OPT_IN,EventType.PRIVACY_OPT_OUT
    };

    /**
     * Entries run from FIRST to FORTY_THIRD, so position i holds the parameter named for i+1:
     * eventParams[0] is FIRST, eventParams[19] is TWENTIETH and eventParams[42] is FORTY_THIRD,
     * giving a length of 43. The array is declared Object[] although every element is an
     * EventType.EventParam, so a reader must cast an element to use it as that type.
     */
    public static final Object[] eventParams = new Object[]{ EventType.EventParam.FIRST, EventType.EventParam.SECOND,EventType.EventParam.THIRD,EventType.EventParam.FOURTH,EventType.EventParam.FIFTH,EventType.EventParam.SIXTH,EventType.EventParam.SEVENTH,EventType.EventParam.EIGHTH,EventType.EventParam.NINTH,EventType.EventParam.TENTH,EventType.EventParam.ELEVENTH,EventType.EventParam.TWELFTH,
            EventType.EventParam.THIRTEENTH,EventType.EventParam.FOURTEENTH,EventType.EventParam.FIFTEENTH, EventType.EventParam.SIXTEENTH,EventType.EventParam.SEVENTEENTH,EventType.EventParam.EIGHTEENTH,EventType.EventParam.NINETEENTH,EventType.EventParam.TWENTIETH,EventType.EventParam.TWENTY_FIRST,EventType.EventParam.TWENTY_SECOND,EventType.EventParam.TWENTY_THIRD,
            EventType.EventParam.TWENTY_FOURTH,EventType.EventParam.TWENTY_FIFTH,EventType.EventParam.TWENTY_SIXTH,EventType.EventParam.TWENTY_SEVENTH,EventType.EventParam.TWENTY_EIGHTH,EventType.EventParam.TWENTY_NINTH,EventType.EventParam.THIRTIETH,EventType.EventParam.THIRTY_FIRST,EventType.EventParam.THIRTY_SECOND,EventType.EventParam.THIRTY_THIRD,EventType.EventParam.THIRTY_FOURTH,
            EventType.EventParam.THIRTY_FIFTH,EventType.EventParam.THIRTY_SIXTH,EventType.EventParam.THIRTY_SEVENTH,EventType.EventParam.THIRTY_EIGHTH,EventType.EventParam.THIRTY_NINTH,EventType.EventParam.FORTIETH,EventType.EventParam.FORTY_FIRST,EventType.EventParam.FORTY_SECOND,EventType.EventParam.FORTY_THIRD};
}
