package model

import models.Occurrence
import models.Product2

data class ProductOccurrence(val product: Product2, val occurrence: Occurrence?)
