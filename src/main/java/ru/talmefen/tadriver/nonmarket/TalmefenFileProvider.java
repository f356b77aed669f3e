/*
 * Subclasses FileProvider with no changes, so it serves file content URIs exactly as FileProvider
 * does.
 */
package ru.talmefen.tadriver.nonmarket;

import androidx.core.content.FileProvider;

public class TalmefenFileProvider extends FileProvider {
}
