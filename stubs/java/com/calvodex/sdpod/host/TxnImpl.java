// Stand-in for the host application (its TxnInterface implementation); see the class comment.
package com.calvodex.sdpod.host;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.interfaces.TxnInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

/**
 * Stand-in for the host application's TxnInterface implementation, found through the
 * handler_directory and txn_interface keys of api-conf-app.json. It runs each API transaction on
 * the thread-bound transaction manager of the H2 persistence stand-in.
 */
public class TxnImpl implements TxnInterface
{
	private static final Logger LOGGER = Logger.getLogger(TxnImpl.class.getName());

	@Override
	public SDTransaction beginTxn() throws Exception
	{
		TransactionManager transactionManager = DataAccess.getTransactionManager();
		transactionManager.begin();
		return new SDTransaction(transactionManager.getTransaction());
	}

	@Override
	public void commitTxn(SDTransaction transaction) throws Exception
	{
		DataAccess.getTransactionManager().commit();
		transaction.isCommitSuccess = true;
	}

	@Override
	public void endTxn(SDTransaction transaction)
	{
		if (transaction.isCommitSuccess)
		{
			return;
		}
		try
		{
			TransactionManager transactionManager = DataAccess.getTransactionManager();
			// A failed commit has already ended the transaction.
			if (transactionManager.getTransaction() != null)
			{
				transactionManager.rollback();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Could not roll back the transaction", e);
		}
	}
}
