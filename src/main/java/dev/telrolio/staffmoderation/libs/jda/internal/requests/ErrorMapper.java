/*
 * Declares a single-method hook that receives a failed request, its response and the
 * ErrorResponseException built for it, and returns another throwable to use, or null.
 */
package dev.telrolio.staffmoderation.libs.jda.internal.requests;

import dev.telrolio.staffmoderation.libs.jda.api.exceptions.ErrorResponseException;
import dev.telrolio.staffmoderation.libs.jda.api.requests.Request;
import dev.telrolio.staffmoderation.libs.jda.api.requests.Response;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@FunctionalInterface
public interface ErrorMapper {

    @Nullable
    Throwable apply(
            @Nonnull Response response,
            @Nonnull Request<?> request,
            @Nonnull ErrorResponseException exception);
}
