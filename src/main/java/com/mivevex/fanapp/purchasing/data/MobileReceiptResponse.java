/*
 * Response wrapper holding one MobileReceipt; getReceipt returns null while the field is unset.
 */
package com.mivevex.fanapp.purchasing.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class MobileReceiptResponse extends EmptyResponse {
    private MobileReceipt receipt;

    public MobileReceipt getReceipt() {
        return receipt;
    }
}
