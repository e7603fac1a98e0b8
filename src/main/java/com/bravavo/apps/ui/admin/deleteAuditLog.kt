/*
 * Removes an audit entry by sending its id to the API under "audit".
 */
package com.bravavo.apps.ui.admin

import com.bravavo.apps.data.api.AdminApi
import com.bravavo.apps.data.model.AdminAudit

internal suspend fun deleteAuditLog(api: AdminApi, audit: AdminAudit) = api.delete("audit", audit.id)
