/*
 * Payment result response: a token plus a nested Profile holding the last backup time, server and
 * expiry times, code type, subscription id and licence type.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class PaymentResultInfo extends BaseEntity {

    public String token;
    public Profile profile;

    public class Profile {
        /**
         * 上一次备份时间
         */
        public long lastbackuptime;
        /**
         * 服务器时间
         */
        public long servertime;
        /**
         * 套餐时间
         */
        public long expiretime;
        public int codetype;
        public String subscriptionid;
        public int licencetype;

        /**
         * Prints each Profile field as "name-->value", separated by two spaces; an unset
         * subscriptionid shows as "null".
         */
        @Override
        public String toString() {
            return "lastbackuptime-->" + lastbackuptime + "  licencetype-->" + licencetype + "  servertime-->"
                    + servertime + "  expiretime-->" + expiretime + "  subscriptionid-->" + subscriptionid
                    + "  codetype-->" + codetype;
        }
    }
}
