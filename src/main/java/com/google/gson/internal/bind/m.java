/*
 * Chooses, at write time, which wrapped adapter serializes a value, while reads always go straight
 * to the delegate. Writes compare the declared type with the value's runtime class and may look up
 * another adapter through the stored gson instance.
 */
package com.google.gson.internal.bind;

import com.google.gson.r;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m extends r {
    private final com.google.gson.f a_4;
    private final r b;
    private final Type c;

    m(com.google.gson.f gson, r delegate, Type declaredType) {
        this.a_4 = gson;
        this.b = delegate;
        this.c = declaredType;
    }

    @Override
    public Object b(com.google.gson.stream.a in) throws IOException {
        return b.b(in);
    }

    @Override
    public void d(com.google.gson.stream.c out, Object value) throws IOException {
        r chosen = b;
        // A non-null value with a declared Class or TypeVariable yields its runtime class, so
        // declared Object.class with a String value gives String.class; other declared types are
        // kept.
        Type runtimeType = e(c, value);
        // Identity comparison: an unchanged type keeps the delegate and skips the lookup.
        if (runtimeType != c) {
            r runtimeAdapter = a_4.l(com.google.gson.reflect.a.get(runtimeType));
            // The runtime type's adapter wins unless it is reflective and the declared one is not.
            if (!(runtimeAdapter instanceof k.c)) {
                chosen = runtimeAdapter;
            } else if (f(b)) {
                chosen = runtimeAdapter;
            }
        }
        chosen.d(out, value);
    }

    private static Type e(Type declared, Object value) {
        if (value != null && (declared instanceof Class || declared instanceof TypeVariable)) {
            return value.getClass();
        }
        return declared;
    }

    // Follows serialization delegates to check whether the underlying adapter is reflective.
    private static boolean f(r adapter) {
        while (adapter instanceof l) {
            r next = ((l) adapter).e();
            // Stops when e() returns the adapter itself, which would otherwise loop forever.
            if (next == adapter) {
                break;
            }
            adapter = next;
        }
        return adapter instanceof k.c;
    }
}
