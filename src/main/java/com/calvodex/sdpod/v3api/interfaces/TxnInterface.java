/*
 * Lets the host supply the begin, commit and end steps of a request's transaction, with
 * SDTransaction carrying the platform transaction and whether its commit went through, which is
 * what endTxn checks to choose between rollback and plain release.
 */
package com.calvodex.sdpod.v3api.interfaces;

import javax.transaction.Transaction;

/**
 * The host's transaction handling for one API request. endTxn runs in a finally block after every
 * request that began a transaction, committed or not, so it must not throw.
 */
public interface TxnInterface
{
	SDTransaction beginTxn() throws Exception;

	/**
	 * Sets isCommitSuccess on the transaction once the commit has gone through.
	 */
	void commitTxn(SDTransaction transaction) throws Exception;

	/**
	 * Rolls back a transaction that was not committed, then releases it.
	 */
	void endTxn(SDTransaction transaction);

	public static class SDTransaction
	{
		/**
		 * False until commitTxn sets it, and left false when the commit throws.
		 */
		public boolean isCommitSuccess;
		private final Transaction transactionObj;

		public SDTransaction(Transaction transactionObj)
		{
			this.transactionObj = transactionObj;
		}

		public Transaction getTransactionObj()
		{
			return transactionObj;
		}
	}
}
