package com.gallavio.util;

import java.util.Hashtable;

/**
 * This class decodes strings with entities like lt, gt, ecc
 */
class EntityDecoder {

  /**
   * Second column holds decimal codes, read by Integer.parseInt in registerAll. This array must
   * stay above the static block below, which reads it once INSTANCE exists.
   */
  private static final String[][] ENTITIES = {
    {"quot",   "34"}, // quotation mark
    {"amp",    "38"}, // ampersand
    {"lt",     "60"}, // less-than sign
    {"gt",     "62"}, // greater-than sign
    {"apos",   "39"}, // apostrophe
  };

  /** Default Entity Decoder */
  public static final EntityDecoder INSTANCE = new EntityDecoder();

  static {
    INSTANCE.registerAll(ENTITIES);
  }

  /** Interfaces to be implemented, in order to use as table */
  interface EntityTable {

    /**
     * Put an entity to the table.
     * @param name The entity name.
     * @param code The Unicode code of the entity char.
     */
    public void put(String name, int code);

    /**
     * Get a Unicode code from an entity name.
     * @param name Entity name.
     * @return The Unicode code associated with the name.
     */
    public int getCode(String name);
  }

  /** Class represening Default Table */
  static class DefaultEntityTable extends HashEntityTable { }


  /** Class representing a table backed by Hashtables. */
  static class HashEntityTable implements EntityTable {

    private Hashtable nameToCode = new Hashtable();
    private Hashtable codeToName = new Hashtable();

    @Override
    public void put(String name, int code) {
      // A later put with the same name replaces the earlier code.
      nameToCode.put(name, code);
      codeToName.put(code, name);
    }

    @Override
    public int getCode(String name) {
      Object code = nameToCode.get(name);
      if (code == null) {
        // -1 marks an unknown name, and decode relies on it.
        return -1;
      }
      return ((Integer)code).intValue();
    }
  }

  /**
   * The table.
   */
  EntityTable table = new DefaultEntityTable();

  /**
   * Register entities, registering all items from the two-dimensional
   * string array to the table. Registered entities are added to the
   * existing entities in the table. The list should be organized such that
   * each row contains the entity name in the first column and the Unicode
   * code in the second column.
   * @param entities Two-dimensional array of entity name/value pairs.
   */
  public void registerAll(String[][] entities) {

    for (int i = 0; i < entities.length; i++) {
      // A row whose second column is not a decimal number throws NumberFormatException and stops
      // registration part way.
      register(entities[i][0], Integer.parseInt(entities[i][1]));
    }
  }

  /**
   * Decodes all entities in a string.
   * @param entity the string with entities to decode
   * @return The stripped string.
   */
  public String decode(String entity) {

    StringBuffer buffer = new StringBuffer(entity.length());
    int size = entity.length();
    for (int i = 0; i < size; i++) {
      char ch = entity.charAt(i);
      if (ch == '&') {
        int nextcolon = entity.indexOf(';', i+1);
        // An '&' with no ';' after it is copied as is.
        if (nextcolon == -1) {
          buffer.append(ch);
          continue;
        }
        String name = entity.substring(i+1, nextcolon);
        // "&;" is copied as is.
        if (name.length() == 0) {
          buffer.append(ch);
          continue;
        }

        int code;
        // "&#60;" is read as decimal and "&#x3C;" or "&#X3C;" as hex.
        if (name.charAt(0) == '#') {
          try {
            if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
              code = Integer.valueOf(name.substring(2), 16).intValue();
            } else {
              code = Integer.parseInt(name.substring(1));
            }
          } catch (NumberFormatException e) {
            code = -1;
          } catch (IndexOutOfBoundsException e) {
            code = -1;
          }
        } else {
          code = getCode(name);
        }
        // Unknown names are written back unchanged as "&name;".
        if (code == -1) {
          buffer.append('&');
          buffer.append(name);
          buffer.append(';');
        } else {
          buffer.append((char) code);
        }
        // The loop increment then moves past the ';'. For example, "a&lt;b" becomes "a<b".
        i = nextcolon;
      } else {
        buffer.append(ch);
      }
    }

    // Strip original String
    if (buffer.length() == entity.length()) {
      return entity;
    }
    return buffer.toString();
  }

  /**
   * Register this entity right now.
   * @param name Entity name.
   * @param code The Unicode code of the entity.
   */
  public void register(String name, int code) {
    table.put(name, code);
  }

  /**
   * The Unicode code (UCS-4) for the character associated with the
   * specified entity name.
   * @param name The entity name.
   * @return The Unicode code or -1 if an unknown entity name.
   */
  public int getCode(String name) {
    return table.getCode(name);
  }

}
