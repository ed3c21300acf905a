package com.ea.AndroidBridge;

import static org.junit.Assert.assertEquals;

import billing.BillingStandIn;

import org.junit.Test;

import java.util.List;

public class BillingTest extends GameTest {

	@Test
	public void setupFails() {
		BillingStandIn.setNoBilling(true);
		AndroidBridge.setUpInAppBilling();
		idle();
		assertEquals(List.of("androidInAppBillingFailedSetup"), nativeCalls);
	}

	@Test
	public void purchaseBeforeSetupUnpaidAndPaid() {
		// Paid is already true here, yet the first purchase fails because setup has not run; later
		// ones depend only on the paid flag.
		BillingStandIn.setPaid(true);
		AndroidBridge.startPuchasingProgressWithProductID("coins_100");
		idle();
		AndroidBridge.setUpInAppBilling();
		BillingStandIn.setPaid(false);
		AndroidBridge.startPuchasingProgressWithProductID("coins_100");
		idle();
		BillingStandIn.setPaid(true);
		AndroidBridge.startPuchasingProgressWithProductID("coins_100");
		idle();
		assertEquals(List.of("inAppPurchaseDidFail", "inAppPurchaseDidFail", "inAppPurchaseDidSuccess"), nativeCalls);
	}

	@Test
	public void productListHasTheKnownProductsOnly() {
		BillingStandIn.listProduct("coins_100", "¥120");
		BillingStandIn.listProduct("coins_500", "¥480");
		// The unlisted id is dropped, and the rest follow the asked order, not the order they were
		// listed in.
		AndroidBridge.getProductInfoWithProductIDs(new String[] { "coins_500", "unknown", "coins_100" });
		idle();
		assertEquals(List.of("getPurchaseListSuccessWithInfo[[coins_500, ¥480, coins_100, ¥120]]"), nativeCalls);
	}
}
