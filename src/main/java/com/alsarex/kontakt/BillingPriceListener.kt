/*
 * Receives product price query results and copies each returned price onto the entry from
 * ProductIds.all() whose id matches; failures are only logged.
 */
package com.alsarex.kontakt

import android.util.Log

import billing.ProductPriceInfo
import billing.ProductQueryListener

import app.products.ProductIds

class BillingPriceListener : ProductQueryListener {

    override fun onSuccess(priceInfos: List<ProductPriceInfo>) {
        Log.d("Billing Updater", "prices are successfully loaded")
        for (productInfo in priceInfos) {
            // A price whose productId matches no known product is skipped, and for duplicate ids
            // only the first match is updated.
            val product = ProductIds.all().firstOrNull { product -> product.id == productInfo.productId }
            product?.price = productInfo.price
        }
    }

    override fun onFailure(errorCode: Int, errorDescription: String) {
        Log.d("Billing Updater",
                "price isn't loaded, error " + errorCode + ", msg: " + errorDescription)
    }

}
