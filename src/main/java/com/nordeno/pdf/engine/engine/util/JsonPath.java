/*
 * Reads, writes and deletes values in a Jackson tree addressed by a dot-separated key path such as
 * "a.b.c"; each method splits the path on literal dots and walks object children one key at a
 * time. set builds missing levels as it goes, get gives null at the first missing step, and remove
 * does nothing when the chain to the parent breaks.
 */
package com.nordeno.pdf.engine.engine.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Utilidades para setear/leer JSON por "path" con puntos (simple). */
public final class JsonPath {
  private JsonPath(){}

  /** Set value at dot-path (ObjectNode). */
  public static void set(ObjectNode root, String path, JsonNode value, ObjectMapper om) {
    if (path == null || path.isBlank()) return;
    String[] parts = path.split("\\.");
    ObjectNode cur = root;
    for (int i = 0; i < parts.length - 1; i++) {
      String p = parts[i];
      JsonNode n = cur.get(p);
      // A missing or non-object step is replaced by a fresh empty object, so set with path "a.b"
      // on {"a":1} yields {"a":{"b":value}}.
      if (n == null || !n.isObject()) {
        ObjectNode child = om.createObjectNode();
        cur.set(p, child);
        cur = child;
      } else {
        cur = (ObjectNode) n;
      }
    }
    cur.set(parts[parts.length - 1], value);
  }

  /** Get value at dot-path (JsonNode) or null if missing. */
  public static JsonNode get(JsonNode root, String path) {
    if (root == null || path == null || path.isBlank()) return null;
    String[] parts = path.split("\\.");
    JsonNode cur = root;
    for (String p : parts) {
      if (cur == null) return null;
      cur = cur.get(p);
    }
    return cur;
  }

  public static void remove(JsonNode root, String path) {
    if (path == null || path.isBlank()) return;
    String[] parts = path.split("\\.");
    if (parts.length == 0) return;

    // walk to parent
    JsonNode current = root;
    for (int i = 0; i < parts.length - 1; i++) {
      if (!current.isObject()) return;
      current = current.get(parts[i]);
      if (current == null) return;
    }
    if (current.isObject()) {
      ((ObjectNode) current).remove(parts[parts.length - 1]);
    }
  }


}
