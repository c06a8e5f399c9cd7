/*
 * Reads and writes Java arrays as JSON arrays. The static factory a_4 accepts only generic array
 * types or array classes; it resolves the component type, looks up that type's m from the context
 * and builds an a. Each element is read and written through c, the k wrapper built in the
 * constructor.
 */
package com.google.gson.internal.a;

import com.google.gson.m;
import com.google.gson.n;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapt an array of objects.
 */
@SuppressWarnings("unchecked")
public final class a<E> extends m<Object> {
  public static final n a_4 = new n() {
    @Override public <T> m<T> a(com.google.gson.d context, com.google.gson.b.a<T> typeToken) {
      Type type = typeToken.b();
      if (!(type instanceof GenericArrayType || type instanceof Class && ((Class<?>) type).isArray())) {
        return null;
      }

      Type componentType = com.google.gson.internal.b.g(type);
      m<?> componentTypeAdapter = context.a(com.google.gson.b.a.a(componentType));
      return new a(
          context, componentTypeAdapter, com.google.gson.internal.b.e(componentType));
    }
  };

  private final Class<E> b_3;
  private final m<E> c;

  public a(com.google.gson.d context, m<E> componentTypeAdapter, Class<E> componentType) {
    this.c =
        new k<E>(context, componentTypeAdapter, componentType);
    this.b_3 = componentType;
  }

  @Override
  public Object b(JsonReader in) throws IOException {
    // A JSON null reads as a null array, not as an empty one.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    List<E> list = new ArrayList<E>();
    in.beginArray();
    while (in.hasNext()) {
      E instance = c.b(in);
      list.add(instance);
    }
    in.endArray();
    // Elements are buffered in a list because the count is unknown until endArray. The array is
    // then sized exactly, so three elements give a length-3 array of class b_3, and Array.set
    // unwraps boxed values when b_3 is a primitive class.
    Object array = Array.newInstance(b_3, list.size());
    for (int i = 0; i < list.size(); i++) {
      Array.set(array, i, list.get(i));
    }
    return array;
  }

  @Override
  public void a(JsonWriter out, Object array) throws IOException {
    if (array == null) {
      out.nullValue();
      return;
    }

    out.beginArray();
    for (int i = 0, length = Array.getLength(array); i < length; i++) {
      E value = (E) Array.get(array, i);
      c.a(out, value);
    }
    out.endArray();
  }
}
