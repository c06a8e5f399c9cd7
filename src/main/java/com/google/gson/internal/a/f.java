/*
 * Reads and writes Maps. The factory accepts raw types assignable to Map, splits out key and value
 * types, picks a key m (l.f for boolean keys), looks up the value m from the context and gets a
 * constructor from a_4. The nested a reads either a JSON object or an array of [key, value] pairs.
 * It writes an object unless b_3 is set and some converted key reports g() or h() true, in which
 * case it writes the pair-array form.
 */
package com.google.gson.internal.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.m;
import com.google.gson.n;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapts maps to objects by replacing the map with an array of its key-value
 * pairs.
 */
public final class f implements n {
  private final com.google.gson.internal.c a_4;
  private final boolean b_3;

  public f(com.google.gson.internal.c constructorConstructor, boolean complexMapKeySerialization) {
    this.a_4 = constructorConstructor;
    this.b_3 = complexMapKeySerialization;
  }

  @Override
  public <T> m<T> a(com.google.gson.d context, com.google.gson.b.a<T> typeToken) {
    Type type = typeToken.b();

    if (!Map.class.isAssignableFrom(typeToken.a())) {
      return null;
    }

    Type[] keyAndValueTypes = com.google.gson.internal.b.b(type, com.google.gson.internal.b.e(type));
    m<?> keyAdapter = a(context, keyAndValueTypes[0]);
    m<?> valueAdapter = context.a(com.google.gson.b.a.a(keyAndValueTypes[1]));
    com.google.gson.internal.f constructor = a_4.a(typeToken);
    @SuppressWarnings({"unchecked", "rawtypes"})
    // we don't define a type parameter for the key or value types
    m<T> result = new a(context, keyAndValueTypes[0], keyAdapter, keyAndValueTypes[1], valueAdapter, constructor);
    return result;
  }

  private m<?> a(com.google.gson.d context, Type keyType) {
    // Boolean and Boolean keys use l.f; every other key type goes through the context lookup.
    return (keyType == boolean.class || keyType == Boolean.class)
        ? l.f
        : context.a(com.google.gson.b.a.a(keyType));
  }

  private final class a<K, V> extends m<Map<K, V>> {
    private final m<K> b;
    private final m<V> c;
    private final com.google.gson.internal.f<? extends Map<K, V>> d;

      public a(com.google.gson.d context, Type keyType, m<K> keyTypeAdapter, Type valueType, m<V> valueTypeAdapter, com.google.gson.internal.f<? extends Map<K, V>> constructor) {
          this.b =
          new k<K>(context, keyTypeAdapter, keyType);
      this.c =
          new k<V>(context, valueTypeAdapter, valueType);
      this.d = constructor;
    }

    @Override
    public Map<K, V> b(JsonReader in) throws IOException {
      JsonToken peek = in.peek();
      if (peek == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      Map<K, V> map = d.a();

      // Two input shapes are accepted: an array of pairs such as [["a",1],["b",2]], where each
      // pair is its own inner array, and an object such as {"a":1,"b":2}.
      if (peek == JsonToken.BEGIN_ARRAY) {
        in.beginArray();
        while (in.hasNext()) {
          in.beginArray();
          K key = b.b(in);
          V value = c.b(in);
          // A repeated key throws JsonSyntaxException. Detection relies on put's return value, so
          // a key repeated after an earlier null value is not reported.
          V replaced = map.put(key, value);
          if (replaced != null) {
            throw new JsonSyntaxException("duplicate key: " + key);
          }
          in.endArray();
        }
        in.endArray();
      } else {
        in.beginObject();
        while (in.hasNext()) {
          // Called before each key read because, in object form, the key arrives as a property
          // name rather than as a value that b.b(in) could read.
          com.google.gson.internal.e.INSTANCE.promoteNameToValue(in);
          K key = b.b(in);
          V value = c.b(in);
          V replaced = map.put(key, value);
          if (replaced != null) {
            throw new JsonSyntaxException("duplicate key: " + key);
          }
        }
        in.endObject();
      }
      return map;
    }

    @Override
    public void a(JsonWriter out, Map<K, V> map) throws IOException {
      if (map == null) {
        out.nullValue();
        return;
      }

      // Without b_3 every key becomes its String.valueOf form, so key 7 is written as "7" and a
      // null key as "null".
      if (!b_3) {
        out.beginObject();
        for (Map.Entry<K, V> entry : map.entrySet()) {
          out.name(String.valueOf(entry.getKey()));
          c.a(out, entry.getValue());
        }
        out.endObject();
        return;
      }

      boolean hasComplexKeys = false;
      // Keys are converted up front and kept in lists parallel to the values, so the output shape
      // can be chosen after every key has been seen; index i pairs keys.get(i) with values.get(i).
      List<com.google.gson.h> keys = new ArrayList<com.google.gson.h>(map.size());

      List<V> values = new ArrayList<V>(map.size());
      for (Map.Entry<K, V> entry : map.entrySet()) {
        com.google.gson.h keyElement = b.a(entry.getKey());
        keys.add(keyElement);
        values.add(entry.getValue());
        hasComplexKeys |= keyElement.g() || keyElement.h();
      }

      // One g() or h() key is enough to switch the whole map to the array-of-pairs form; otherwise
      // each key element is turned into a property name.
      if (hasComplexKeys) {
        out.beginArray();
        for (int i = 0; i < keys.size(); i++) {
          out.beginArray(); // entry array
          com.google.gson.internal.h.a(keys.get(i), out);
          c.a(out, values.get(i));
          out.endArray();
        }
        out.endArray();
      } else {
        out.beginObject();
        for (int i = 0; i < keys.size(); i++) {
          com.google.gson.h keyElement = keys.get(i);
          out.name(a(keyElement));
          c.a(out, values.get(i));
        }
        out.endObject();
      }
    }

    /**
     * Builds a property name by checking i() and then j(). Under i(), the p(), o() and q()
     * branches each yield a string, and a j() element yields "null". Any other case throws
     * AssertionError.
     */
    private String a(com.google.gson.h keyElement) {
      if (keyElement.i()) {
        com.google.gson.k primitive = keyElement.m();
        if (primitive.p()) {
          return String.valueOf(primitive.a());
        } else if (primitive.o()) {
          return Boolean.toString(primitive.f());
        } else if (primitive.q()) {
          return primitive.b();
        }
        throw new AssertionError();
      } else if (keyElement.j()) {
        return "null";
      }
      throw new AssertionError();
    }
  }
}
