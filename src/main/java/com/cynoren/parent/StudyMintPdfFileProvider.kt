/*
 * Exposes the exported PDFs to other apps through androidx FileProvider.
 */
package com.cynoren.parent

import androidx.core.content.FileProvider

class StudyMintPdfFileProvider : FileProvider()
