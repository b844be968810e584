/*
 * Lists the filter features a query can carry; getString gives the token written into the search
 * string, so reservation yields "booking" rather than its own name.
 */
package com.dorvarel.filter;

public enum  Feature {

    none {
        @Override
        public String getString() {
            return "none";
        }
    },

    preOrder {
        @Override
        public String getString() {
            return "preorder";
        }
    },

    queuing {
        @Override
        public String getString() {
            return "queuing";
        }
    },

    reservation {
        @Override
        public String getString() {
            return "booking";
        }
    };


    public abstract String getString();

}
