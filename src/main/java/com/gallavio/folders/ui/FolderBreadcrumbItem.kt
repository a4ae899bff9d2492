/*
 * Wraps a folder name and its path as a single-label breadcrumb item.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import moe.seldato.common.view.breadcrumbs.model.BreadcrumbItem

class FolderBreadcrumbItem(name: String, val path: FolderPath): BreadcrumbItem(listOf(name))
