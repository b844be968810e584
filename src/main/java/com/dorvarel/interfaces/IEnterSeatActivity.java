/*
 * Callback contract that receives the submitted person count for a seat.
 */
package com.dorvarel.interfaces;

public interface IEnterSeatActivity {

    public void onSubmitSeat(int personCount);
}
