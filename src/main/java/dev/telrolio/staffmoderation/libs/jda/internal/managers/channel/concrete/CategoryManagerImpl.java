/*
 * Provides the manager for category channels and adds nothing of its own: all settings and update
 * behavior come from the generic ChannelManagerImpl, typed to Category and CategoryManager.
 */
package dev.telrolio.staffmoderation.libs.jda.internal.managers.channel.concrete;

import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.Category;
import dev.telrolio.staffmoderation.libs.jda.api.managers.channel.concrete.CategoryManager;
import dev.telrolio.staffmoderation.libs.jda.internal.managers.channel.ChannelManagerImpl;

public class CategoryManagerImpl extends ChannelManagerImpl<Category, CategoryManager> implements CategoryManager {
    public CategoryManagerImpl(Category channel) {
        super(channel);
    }
}
