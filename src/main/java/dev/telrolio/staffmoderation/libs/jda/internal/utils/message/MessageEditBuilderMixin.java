/*
 * Lets an edit request type offer MessageEditBuilder's edit-only setters by passing each call to
 * the builder from getBuilder() and then returning itself as R, so calls can be chained. The
 * shared message setters come from AbstractMessageBuilderMixin. This interface adds attachments,
 * replace mode, files and bulk application of MessageEditData, and all of that state lives in the
 * builder.
 */
package dev.telrolio.staffmoderation.libs.jda.internal.utils.message;

import dev.telrolio.staffmoderation.libs.jda.api.utils.AttachedFile;
import dev.telrolio.staffmoderation.libs.jda.api.utils.FileUpload;
import dev.telrolio.staffmoderation.libs.jda.api.utils.messages.MessageEditBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.utils.messages.MessageEditData;
import dev.telrolio.staffmoderation.libs.jda.api.utils.messages.MessageEditRequest;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface MessageEditBuilderMixin<R extends MessageEditRequest<R>>
        extends AbstractMessageBuilderMixin<R, MessageEditBuilder>, MessageEditRequest<R> {

    @Nonnull
    @Override
    default R setAttachments(@Nullable Collection<? extends AttachedFile> attachments) {
        getBuilder().setAttachments(attachments);
        // The unchecked cast relies on the implementing class being R itself, which is what the
        // self-referential bound MessageEditRequest<R> expresses.
        return (R) this;
    }

    @Nonnull
    @Override
    default R setReplace(boolean replace) {
        getBuilder().setReplace(replace);
        return (R) this;
    }

    @Nonnull
    @Override
    default R setFiles(@Nullable Collection<? extends FileUpload> files) {
        getBuilder().setFiles(files);
        return (R) this;
    }

    @Nonnull
    @Override
    default R applyData(@Nonnull MessageEditData data) {
        getBuilder().applyData(data);
        return (R) this;
    }

    @Override
    default boolean isReplace() {
        // Read from the builder rather than kept here, so it reflects whatever setReplace last
        // stored.
        return getBuilder().isReplace();
    }
}
