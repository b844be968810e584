/*
 * Contract for a component that supplies a list of Offer objects.
 */
package com.dorvarel.interfaces;

import com.dorvarel.data.Offer;

import java.util.List;

public interface IOfferActivity {

	List<Offer> getOffers();
}
