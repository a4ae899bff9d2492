/*
 * Query description that yields a Clause for a table and a map of string parameters.
 */
package com.gallavio.contacts.storage;

import java.util.Map;

class QuerySpec {

    public class Clause {
    }

    public Clause buildClause(ContactsTable table) {
        throw null;
    }

    public Map<String, String> getParams() {
        throw null;
    }

}
