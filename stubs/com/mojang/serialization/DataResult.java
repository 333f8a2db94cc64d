// Stand-in for Mojang's libraries' DataResult (not its code): only the members this mod calls.
package com.mojang.serialization;

import java.util.Optional;

/** A value, or the reason there is none. */
public record DataResult<R>(Optional<R> result, String error) {
    public static <R> DataResult<R> success(R value) {
        // On success the error is null here, where the library's error() gives an empty Optional.
        return new DataResult<>(Optional.of(value), null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(Optional.empty(), message);
    }
}
