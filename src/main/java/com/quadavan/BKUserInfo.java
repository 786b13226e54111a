package com.quadavan;

/**
 * BKUserInfo</p>
 * Class provides the set of constants required for User Profile Data
 * *
 ******************************************************************************/

public class BKUserInfo {


    public static final String VALID_EMAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";

    /**
     * Maps a value to a DataTypes code: Integer and Long give INT, Float and Double give DOUBLE,
     * Boolean gives BOOL. Everything else, including null, Short, Byte and any other object, falls
     * through to STRING, so OBJECT is never returned here.
     */
    public static byte getFieldDataType(Object valueToBeChecked)
    {
        if(valueToBeChecked instanceof Integer || valueToBeChecked instanceof Long)
        {
            return DataTypes.INT;
        }else if(valueToBeChecked instanceof Float || valueToBeChecked instanceof Double)
        {
            return DataTypes.DOUBLE;
        }else if(valueToBeChecked instanceof Boolean)
        {
            return DataTypes.BOOL;
        }else
            return DataTypes.STRING;
    }



    /**
     * DataTypes</p>
     * Interface to group data types related to all attributes
     */
    public interface DataTypes {

        byte INT = 0;
        byte STRING = 1;
        byte OBJECT = 2;
        byte BOOL = 3;
        byte DOUBLE = 4;

    }


    /**
     * BKGender</p>
     * Interface providing set of constants related to Gender for Update Profile Data
     */
    public interface BKGender {
        /**
         * 0 clears a gender that was set before. BKSexualOrientation below has no such reset
         * value.
         */
        byte RESET_GENDER = 0;
        byte MALE = 1;
        byte FEMALE = 2;
        byte OTHERS = 3;
    }

    /**
     * BKSexualOrientation</p>
     * Interface providing set of constants related to Sexual Orientation for Update Profile Data
     */
    public interface BKSexualOrientation {
        byte MALE = 1;
        byte FEMALE = 2;
        byte OTHERS = 3;
    }


    /**
     * BKMaritalStatus</p>
     * Interface providing set of constants related to Marital Status for Update Profile Data
     */
    public interface BKMaritalStatus {
        /**
         * 0 clears a marital status that was set before.
         */
        byte RESET_MARITAL_STATUS = 0;
        byte SINGLE = 1;
        byte ENGAGED = 2;
        byte MARRIED = 3;
        byte WIDOWER = 4;
        byte DIVORCED = 5;
        byte WIDOW = 4;
    }

    /**
     * BKExternalIds</p>
     * Interface providing set of constants related to External Ids for Update Profile Data
     */
    public interface BKExternalIds {

        /**
         * Some string values differ from the constant names. For example, INSTAGRAM is
         * "instagramID" and OTHER_EXTERNAL_IDS is "otherExternalIDs", so refer to the constants
         * rather than spelling the keys by hand.
         */
        String FACEBOOK = "facebook";
        String BAIDU = "baidu";
        String TWITTER = "twitter";
        String LINKEDIN = "linkedin";
        String PINTEREST = "pinterest";
        String GOOGLEPLUS = "googleplus";
        String FOURSQUARE = "foursquare";
        String INSTAGRAM = "instagramID";
        String ADVERTISING_ID = "advertisingid";
        String APPUID = "appuid";
        String OTHER_EXTERNAL_IDS = "otherExternalIDs";
        String ENTERPRISE_UID = "enterpriseuid";
        String GCM = "gcm";
    }


    /**
     * BKUserDOBdata</p>
     * Interface providing set of constants related to User DOB related attributes Data
     */
    public interface BKUserDOBdata {
        String DAY = "day";
        String MONTH = "month";
        String YEAR = "year";
    }


    /**
     * BKUserData</p>
     * Interface providing set of constants related to User Profile related attributes Data
     */
    public interface BKUserData {

        String USER_NAME = "userName";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String MIDDLE_NAME = "middleName";
        String EMAIL = "email";
        String PHONE = "phone";
        String LOCALE_CODE = "localeCode";

        String GENDER = "gender";
        String MARITAL_STATUS = "maritalStatus";
        String AGE = "age";
        String OCCUPATION = "occupation";
        String LANGUAGE = "language";
        String QUALIFICATION = "qualification";

        String OTHERS = "others";

        /**
         * The opt-out keys use snake_case values such as "data_opt", unlike the camelCase profile
         * keys above, and the values drop the "_out" of the constant names.
         */
        String BK_PROCESSING_OPT = "processing_opt";
        String DATA_OPT_OUT = "data_opt";
        String EMAIL_OPT_OUT = "email_opt";
        String PUSH_OPT_OUT = "push_opt";
        String SMS_OPT_OUT = "sms_opt";
        String IP_OPT_OUT = "ip_opt";

        String PUSH_OPT_IN = "pushOptIn";
        String ENABLED = "enabled";

    }

    /**
     * BadgeInfo</p>
     * Interface providing set of constants present in the Badge Dictionary Object
     */
    public interface BadgeInfo
    {

        String ID = "id";
        String NAME = "name";
        String DESC = "desc";
        String IMAGE = "image";
        String CAMPAIGN_NAME = "campaignName";
        String TITLE = "title";
        String STATUS = "status";
        String TAGS = "tags";

    }

}
