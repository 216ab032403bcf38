// Stand-in for the Bamboo host: runs a callback; the in-memory store needs no transaction.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
