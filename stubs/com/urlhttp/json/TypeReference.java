// Stand-in for the com.urlhttp HTTP client (no registry serves it): captures the type argument T
// of a subclass (anonymous or named, through any chain of generic superclasses) for JsonConverter.
package com.urlhttp.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public class TypeReference<T> {

    /** The type bound to T, or null when a raw subclass leaves it open. */
    public Type getType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        for (Class<?> c = getClass(); c != TypeReference.class; c = c.getSuperclass()) {
            Type s = c.getGenericSuperclass();
            if (!(s instanceof ParameterizedType)) {
                bound.clear();
                continue;
            }
            ParameterizedType p = (ParameterizedType) s;
            TypeVariable<?>[] vars = ((Class<?>) p.getRawType()).getTypeParameters();
            Type[] args = p.getActualTypeArguments();
            Map<TypeVariable<?>, Type> next = new HashMap<>();
            for (int i = 0; i < vars.length; i++) {
                Type a = args[i] instanceof TypeVariable ? bound.get(args[i]) : args[i];
                if (a != null) {
                    next.put(vars[i], a);
                }
            }
            bound = next;
        }
        return bound.get(TypeReference.class.getTypeParameters()[0]);
    }
}
