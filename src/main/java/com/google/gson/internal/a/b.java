/*
 * Factory for any type whose raw class is a Collection. It resolves the element type, gets the
 * element's m from the context and obtains a constructor from a_4 for the token. All of these are
 * wrapped in the nested a, which reads a JSON array into a fresh collection and writes each
 * element in iteration order.
 */
package com.google.gson.internal.a;

import com.google.gson.m;
import com.google.gson.n;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Adapt a homogeneous collection of objects.
 */
public final class b implements n {
  private final com.google.gson.internal.c a_4;

  public b(com.google.gson.internal.c constructorConstructor) {
    this.a_4 = constructorConstructor;
  }

  @Override
  public <T> m<T> a(com.google.gson.d context, com.google.gson.b.a<T> typeToken) {
    Type type = typeToken.b();

    Class<? super T> rawType = typeToken.a();
    // The raw class decides, not the generic type: ArrayList<String> or a Set qualifies, while a
    // Map does not, since Map is not a Collection.
    if (!Collection.class.isAssignableFrom(rawType)) {
      return null;
    }

    Type elementType = com.google.gson.internal.b.a(type, rawType);
    m<?> elementTypeAdapter = context.a(com.google.gson.b.a.a(elementType));
    com.google.gson.internal.f constructor = a_4.a(typeToken);
    @SuppressWarnings({"unchecked", "rawtypes"})
    m<T> result = new a(context, elementType, elementTypeAdapter, constructor);
    return result;
  }

  private static final class a<E> extends m<Collection<E>> {
    private final m<E> a;
    private final com.google.gson.internal.f<? extends Collection<E>> b;

    public a(com.google.gson.d context,
                             Type elementType, m<E> elementTypeAdapter,
                             com.google.gson.internal.f<? extends Collection<E>> constructor) {
      this.a =
          new k<E>(context, elementTypeAdapter, elementType);
      this.b = constructor;
    }

    @Override
    public Collection<E> b(JsonReader in) throws IOException {
      // A JSON null reads as a null collection rather than an empty one.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      // Every read gets a new collection from b.a(), and elements are added in JSON order; a Set
      // target keeps duplicates out according to its own equals.
      Collection<E> collection = b.a();
      in.beginArray();
      while (in.hasNext()) {
        E instance = a.b(in);
        collection.add(instance);
      }
      in.endArray();
      return collection;
    }

    @Override
    public void a(JsonWriter out, Collection<E> collection) throws IOException {
      if (collection == null) {
        out.nullValue();
        return;
      }

      out.beginArray();
      for (E element : collection) {
        a.a(out, element);
      }
      out.endArray();
    }
  }
}
