/*
 * Empty class with a public no-argument constructor and no state.
 */
package com.dorvarel.interfaces;

public class MembershipUpdateInterface {

    public MembershipUpdateInterface() {
    }
}
