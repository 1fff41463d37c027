/*
 * Models four address levels (country, province, city and district) as SpinnerOption entries. Each
 * one stores its id in the inherited value field and its label in display, and exposes them as
 * getID and getName. Each level below country also keeps the id of its parent, so province, city
 * and district link back up the chain. City also carries an ohdReady flag set at construction.
 */
package com.dev.obat24.map;

import com.dev.obat24.base.object.SpinnerOption;

public class BaseLocation {

    /**
     * Top of the chain, with no parent id. Its getID result is what MapInitDialog compares with 1.
     */
    public static final class Country extends SpinnerOption {
        public Country(int id, String name){
            super(id, name);
        }
        public int getID(){
            return value;
        }
        public String getName(){
            return display;
        }
    }

    public static final class Province extends SpinnerOption {
        /**
         * Id of the owning Country, matching that Country's getID.
         */
        private int countryId;

        public Province(int id, String name, int countryId) {
            super(id, name);
            this.countryId = countryId;
        }
        public int getID(){
            return value;
        }
        public String getName(){
            return display;
        }
        public int getCountryId() {
            return countryId;
        }
    }

    public static final class City extends SpinnerOption {
        /**
         * Id of the owning Province, matching that Province's getID.
         */
        private int provinceId;
        /**
         * Stored as given and exposed only through isOhdReady.
         */
        private boolean ohdReady;

        public City(int id, String name, int provinceId, boolean ohdReady) {
            super(id, name);
            this.provinceId = provinceId;
            this.ohdReady = ohdReady;
        }
        public int getID(){
            return value;
        }
        public String getName(){
            return display;
        }
        public int getProvinceId() {
            return provinceId;
        }
        public boolean isOhdReady() {
            return ohdReady;
        }
    }

    public static final class District extends SpinnerOption {
        /**
         * Id of the owning City, matching that City's getID.
         */
        private int cityId;

        public District(int id, String name, int cityId) {
            super(id, name);
            this.cityId = cityId;
        }
        public int getID(){
            return value;
        }
        public String getName(){
            return display;
        }
        public int getCityId() {
            return cityId;
        }
    }
}
