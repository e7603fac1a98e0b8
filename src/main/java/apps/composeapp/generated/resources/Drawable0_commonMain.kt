/*
 * Declares one lazily created drawable resource per image file and registers all of them in a
 * name-keyed map. Each property builds a DrawableResource whose id is "drawable:" plus its name,
 * with a single item pointing to one file below the MD prefix. The collector at the end reads
 * every property, which forces each lazy value to be created, and stores it under its bare name.
 * The lazy drawable table in ActualResourceCollectors calls that collector once to fill itself.
 * Two entries use PNG files and the other thirty use XML files.
 */
package apps.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the shared path prefix for every item. Appending "drawable/ic_ai.xml" gives
 * "composeResources/apps.composeapp.generated.resources/drawable/ic_ai.xml". A change to the
 * folder layout therefore needs only this constant to change, as long as the files move with it.
 */
private const val MD = "composeResources/apps.composeapp.generated.resources/"

/**
 * The resource is built on first read and then reused, because a lazy delegate runs its block
 * once. The id keeps the "drawable:" prefix, unlike the bare key that the collector uses for the
 * same resource.
 */
internal val Res.drawable.brand_logo: DrawableResource by lazy {
    // There is one item with an empty qualifier set, so the same file serves every locale, theme
    // and density. The offset and size of -1 give no byte range, so the whole file at the path is
    // read.
    DrawableResource(
      id ="drawable:brand_logo",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/brand_logo.png", -1, -1),
      )
    )
  }

/**
 * This is the second and last PNG-backed entry. Like brand_logo, it points at a .png file rather
 * than an .xml file.
 */
internal val Res.drawable.default_avatar: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:default_avatar",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/default_avatar.png", -1, -1),
      )
    )
  }

/**
 * From here on, every item points at an .xml file, for example MD + "drawable/ic_add_friend.xml".
 * The property name, the id suffix, the file stem and the collector's key are all the same string.
 */
internal val Res.drawable.ic_add_friend: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_add_friend",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_add_friend.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_ai: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_ai",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_ai.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_arrow_left: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_arrow_left",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_arrow_left.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_arrow_right: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_arrow_right",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_arrow_right.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_book: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_book",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_book.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_chat: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_chat",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_chat.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_check: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_check",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_check.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_contacts: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_contacts",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_contacts.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_copy: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_copy",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_copy.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_document: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_document",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_document.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_edit: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_edit",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_edit.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_eye: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_eye",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_eye.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_grid: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_grid",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_grid.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_history: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_history",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_history.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_image: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_image",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_image.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_inbox: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_inbox",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_inbox.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_info: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_info",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_info.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_lock: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_lock",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_lock.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_log: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_log",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_log.xml", -1, -1),
      )
    )
  }

/**
 * ic_logout is a separate resource from ic_log above it. Their keys differ, so neither replaces
 * the other in the collector's map.
 */
internal val Res.drawable.ic_logout: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_logout",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_logout.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_palette: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_palette",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_palette.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_plus: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_plus",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_plus.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_refresh: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_refresh",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_refresh.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_search: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_search",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_search.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_send: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_send",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_send.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_settings: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_settings",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_settings.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_shield: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_shield",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_shield.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_stop: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_stop",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_stop.xml", -1, -1),
      )
    )
  }

internal val Res.drawable.ic_trash: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_trash",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_trash.xml", -1, -1),
      )
    )
  }

/**
 * This is the last declared resource. A new drawable needs both a property like this and a
 * matching map.put in the collector; without the put it is absent from the name lookup.
 */
internal val Res.drawable.ic_user: DrawableResource by lazy {
    DrawableResource(
      id ="drawable:ic_user",
      items = setOf(
        ResourceItem(setOf(), MD + "drawable/ic_user.xml", -1, -1),
      )
    )
  }

/**
 * Fills the caller's map in place and returns nothing; ActualResourceCollectors passes it a fresh
 * empty map on its first lazy access. Reading each Res.drawable property here creates every lazy
 * resource at once, so all thirty-two are built even if only one is ever shown.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the "drawable:" prefix. Looking up "brand_logo" returns the resource whose id is
  // "drawable:brand_logo".
  map.put("brand_logo", Res.drawable.brand_logo)
  map.put("default_avatar", Res.drawable.default_avatar)
  map.put("ic_add_friend", Res.drawable.ic_add_friend)
  map.put("ic_ai", Res.drawable.ic_ai)
  map.put("ic_arrow_left", Res.drawable.ic_arrow_left)
  map.put("ic_arrow_right", Res.drawable.ic_arrow_right)
  map.put("ic_book", Res.drawable.ic_book)
  map.put("ic_chat", Res.drawable.ic_chat)
  map.put("ic_check", Res.drawable.ic_check)
  map.put("ic_contacts", Res.drawable.ic_contacts)
  map.put("ic_copy", Res.drawable.ic_copy)
  map.put("ic_document", Res.drawable.ic_document)
  map.put("ic_edit", Res.drawable.ic_edit)
  map.put("ic_eye", Res.drawable.ic_eye)
  map.put("ic_grid", Res.drawable.ic_grid)
  map.put("ic_history", Res.drawable.ic_history)
  map.put("ic_image", Res.drawable.ic_image)
  map.put("ic_inbox", Res.drawable.ic_inbox)
  map.put("ic_info", Res.drawable.ic_info)
  map.put("ic_lock", Res.drawable.ic_lock)
  map.put("ic_log", Res.drawable.ic_log)
  map.put("ic_logout", Res.drawable.ic_logout)
  map.put("ic_palette", Res.drawable.ic_palette)
  map.put("ic_plus", Res.drawable.ic_plus)
  map.put("ic_refresh", Res.drawable.ic_refresh)
  map.put("ic_search", Res.drawable.ic_search)
  map.put("ic_send", Res.drawable.ic_send)
  map.put("ic_settings", Res.drawable.ic_settings)
  map.put("ic_shield", Res.drawable.ic_shield)
  map.put("ic_stop", Res.drawable.ic_stop)
  map.put("ic_trash", Res.drawable.ic_trash)
  // map.put replaces any existing value under the same key, so a repeated name would keep only the
  // last resource. The thirty-two keys here are all distinct.
  map.put("ic_user", Res.drawable.ic_user)
}
