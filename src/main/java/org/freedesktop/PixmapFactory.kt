package org.freedesktop

import java.awt.image.BufferedImage
import java.io.InputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO

// Makes the IconPixmap entries of a StatusNotifierItem.
object PixmapFactory {
    // Draws the image of the stream at the given size; without a stream the pixmap stays fully transparent.
    @JvmStatic
    fun create(width: Int, height: Int, stream: InputStream?): IStatusNotifierItem.Pixmap {
        val data = ByteArray(width * height * 4)
        if (stream != null) {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val graphics = image.createGraphics()
            graphics.drawImage(stream.use { ImageIO.read(it) }, 0, 0, width, height, null)
            graphics.dispose()
            // ByteBuffer is big-endian: each ARGB int becomes the bytes A, R, G, B
            ByteBuffer.wrap(data).asIntBuffer().put(image.getRGB(0, 0, width, height, null, 0, width))
        }
        return IStatusNotifierItem.Pixmap(width, height, data)
    }
}
