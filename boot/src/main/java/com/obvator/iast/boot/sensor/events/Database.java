/*
 * Maps a database product name to a short tag that SQLEvent places in its database= entry.
 */
package com.obvator.iast.boot.sensor.events;

enum Database {
	DB_MYSQL("mysql"), DB_MICROSOFT("mssql_or_access"), DB_POSTGRES("pg"), DB_SQLITE("sqlite"), DB_ORACLE("oracle"),
	DB_SYBASE("sybase"), DB_IBMDB2("db2"), DB_OTHER("other");

	private final String name;

	Database(final String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Matches by case-insensitive substring, and the first hit in the order below wins, so a name
	 * containing both mysql and microsoft yields DB_MYSQL; a null product throws
	 * NullPointerException.
	 */
	public static Database fromString(final String product) {
		final String lowProd = product.toLowerCase();
		if (lowProd.contains("mysql")) {
			return DB_MYSQL;
		}
		if (lowProd.contains("microsoft")) {
			return DB_MICROSOFT;
		}
		if (lowProd.contains("postgres")) {
			return DB_POSTGRES;
		}
		if (lowProd.contains("sqlite")) {
			return DB_SQLITE;
		}
		if (lowProd.contains("oracle")) {
			return DB_ORACLE;
		}
		if (lowProd.contains("sybase")) {
			return DB_SYBASE;
		}
		if (lowProd.contains("db2")) {
			return DB_IBMDB2;
		}
		// Any unmatched name, including an empty one, ends here, and SQLEvent then records the raw
		// product name instead of other.
		return DB_OTHER;
	}

}
