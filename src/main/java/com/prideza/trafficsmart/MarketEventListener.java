/*
 * Callbacks for in-app billing events: whether billing is supported, purchase state changes, and
 * the responses to purchase and restore-transactions requests made through BillingService.
 */
package com.prideza.trafficsmart;

import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;

public interface MarketEventListener {

    public void onBillingSupported(boolean supported);
    
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload);
    
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
    
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode); 
}
