package app.items

import models.Product2

/** The description item of a sheet's list. */
class SheetDescription(val sheet: Product2)
