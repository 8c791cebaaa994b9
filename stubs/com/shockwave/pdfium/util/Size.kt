// Part of the PDFium stand-in (see ../PdfiumCore.kt): a page size in pixels.
package com.shockwave.pdfium.util

class Size(val width: Int, val height: Int)

class SizeF(val width: Float, val height: Float)
