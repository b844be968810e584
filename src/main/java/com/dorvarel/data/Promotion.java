package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * A brand's promotion; the app only keeps the list.
 */
public class Promotion extends Data {
}
