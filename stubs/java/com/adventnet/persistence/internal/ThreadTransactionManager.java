// Stand-in for the persistence library's transaction manager: a javax.transaction TransactionManager
// whose transaction is bound to the thread and owns one H2 connection.
package com.adventnet.persistence.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * begin() opens a connection with auto-commit off and binds it to the thread; commit() and
 * rollback() end it and close the connection. getTransaction() is null when the thread has none.
 * Nested transactions are not supported. Persistence, RelationalAPI and Counter run on the bound
 * connection (see H2Database.getConnection).
 */
public final class ThreadTransactionManager implements TransactionManager {
	private static final Logger LOGGER = Logger.getLogger(ThreadTransactionManager.class.getName());
	private static final ThreadTransactionManager INSTANCE = new ThreadTransactionManager();

	private final ThreadLocal<H2Transaction> current = new ThreadLocal<>();

	private ThreadTransactionManager() {
	}

	public static ThreadTransactionManager getInstance() {
		return INSTANCE;
	}

	H2Transaction current() {
		return current.get();
	}

	@Override
	public void begin() throws NotSupportedException, SystemException {
		if (current.get() != null) {
			throw new NotSupportedException("A transaction is already active on this thread");
		}
		try {
			Connection c = H2Database.newConnection();
			c.setAutoCommit(false);
			current.set(new H2Transaction(c));
		} catch (SQLException e) {
			throw systemException("Cannot begin a transaction", e);
		}
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		H2Transaction tx = current.get();
		if (tx == null) {
			throw new IllegalStateException("No transaction on this thread");
		}
		tx.commit();
	}

	@Override
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		H2Transaction tx = current.get();
		if (tx == null) {
			throw new IllegalStateException("No transaction on this thread");
		}
		tx.rollback();
	}

	@Override
	public int getStatus() throws SystemException {
		H2Transaction tx = current.get();
		return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
	}

	@Override
	public Transaction getTransaction() throws SystemException {
		return current.get();
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		H2Transaction tx = current.get();
		if (tx == null) {
			throw new IllegalStateException("No transaction on this thread");
		}
		tx.setRollbackOnly();
	}

	/** Timeouts are not enforced: H2's own lock timeout applies. */
	@Override
	public void setTransactionTimeout(int seconds) throws SystemException {
	}

	@Override
	public Transaction suspend() throws SystemException {
		H2Transaction tx = current.get();
		current.remove();
		return tx;
	}

	@Override
	public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException, SystemException {
		if (current.get() != null) {
			throw new IllegalStateException("A transaction is already active on this thread");
		}
		if (!(tobj instanceof H2Transaction) || ((H2Transaction) tobj).status != Status.STATUS_ACTIVE && ((H2Transaction) tobj).status != Status.STATUS_MARKED_ROLLBACK) {
			throw new InvalidTransactionException("Not a live transaction of this manager");
		}
		current.set((H2Transaction) tobj);
	}

	private static SystemException systemException(String message, Throwable cause) {
		SystemException se = new SystemException(message + ": " + cause.getMessage());
		se.initCause(cause);
		return se;
	}

	public final class H2Transaction implements Transaction {
		private final Connection connection;
		private final List<Synchronization> synchronizations = new ArrayList<>();
		private int status = Status.STATUS_ACTIVE;

		H2Transaction(Connection connection) {
			this.connection = connection;
		}

		Connection getConnection() {
			return connection;
		}

		@Override
		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
			if (status == Status.STATUS_MARKED_ROLLBACK) {
				rollback();
				throw new RollbackException("The transaction was marked for rollback");
			}
			if (status != Status.STATUS_ACTIVE) {
				throw new IllegalStateException("The transaction is not active");
			}
			for (Synchronization s : new ArrayList<>(synchronizations)) {
				s.beforeCompletion();
			}
			status = Status.STATUS_COMMITTING;
			try {
				connection.commit();
				status = Status.STATUS_COMMITTED;
			} catch (SQLException e) {
				try {
					connection.rollback();
				} catch (SQLException e1) {
					LOGGER.log(Level.WARNING, "rollback after a failed commit", e1);
				}
				status = Status.STATUS_ROLLEDBACK;
				RollbackException re = new RollbackException("Commit failed: " + e.getMessage());
				re.initCause(e);
				throw re;
			} finally {
				end();
			}
		}

		@Override
		public void rollback() throws IllegalStateException, SystemException {
			if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
				throw new IllegalStateException("The transaction is not active");
			}
			status = Status.STATUS_ROLLING_BACK;
			try {
				connection.rollback();
			} catch (SQLException e) {
				throw systemException("Rollback failed", e);
			} finally {
				status = Status.STATUS_ROLLEDBACK;
				end();
			}
		}

		private void end() {
			try {
				connection.close();
			} catch (SQLException e) {
				LOGGER.log(Level.FINE, "closing the transaction connection", e);
			}
			if (current.get() == this) {
				current.remove();
			}
			for (Synchronization s : new ArrayList<>(synchronizations)) {
				try {
					s.afterCompletion(status);
				} catch (RuntimeException e) {
					LOGGER.log(Level.WARNING, "afterCompletion failed", e);
				}
			}
		}

		@Override
		public int getStatus() throws SystemException {
			return status;
		}

		@Override
		public void setRollbackOnly() throws IllegalStateException, SystemException {
			if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
				throw new IllegalStateException("The transaction is not active");
			}
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		@Override
		public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException {
			if (status == Status.STATUS_MARKED_ROLLBACK) {
				throw new RollbackException("The transaction is marked for rollback");
			}
			if (status != Status.STATUS_ACTIVE) {
				throw new IllegalStateException("The transaction is not active");
			}
			synchronizations.add(sync);
		}

		/** Only the H2 connection takes part; XA resources are not supported. */
		@Override
		public boolean enlistResource(XAResource xaRes) throws RollbackException, IllegalStateException, SystemException {
			return false;
		}

		@Override
		public boolean delistResource(XAResource xaRes, int flag) throws IllegalStateException, SystemException {
			// This always returns false, because no resource can have been enlisted; a JTA manager
			// returns true when it ends a resource's work.
			return false;
		}
	}
}
