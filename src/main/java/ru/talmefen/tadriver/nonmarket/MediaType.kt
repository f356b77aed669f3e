/*
 * Distinguishes the two media kinds: images and videos.
 */
package ru.talmefen.tadriver.nonmarket

enum class MediaType {
    IMAGE, VIDEO
}
