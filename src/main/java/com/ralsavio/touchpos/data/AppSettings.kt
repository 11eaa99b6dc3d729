package com.ralsavio.touchpos.data

/**
 * Every property has a default, so AppSettings() is a complete configuration, and a new field
 * added with a default at the end keeps existing positional constructor calls compiling. All
 * fields are Strings, numbers or Booleans, so copy() gives a snapshot that later edits to the
 * original cannot reach. Because the fields are var, equals() and hashCode() follow the current
 * values, so an instance changed while held in a hash-based set or map key may no longer be found.
 */
data class AppSettings(
    // ── Display settings ──────────────────────────────────────────────────────
    var restaurantName: String  = "My Restaurant",
    var address:        String  = "",
    var phone:          String  = "",
    var currency:       String  = "£",
    var taxRate:        Double  = 0.20,   // fraction, e.g. 0.20 = 20%

    // ── Printer settings ──────────────────────────────────────────────────────
    var receiptPrinterIp:   String = "",
    var receiptPrinterPort: Int    = 9100,    // standard raw-print port
    var kitchenPrinterIp:   String = "",
    var kitchenPrinterPort: Int    = 9100,
    var printerStarMode:    Boolean = false,   // false=ESC/POS (Epson)  true=Star
    var receiptPrinterStar: Boolean = false, // per-printer protocol
    var kitchenPrinterStar: Boolean = false,

    // ── Business / receipt settings ───────────────────────────────────────────
    var vatEnabled:        Boolean = true,
    var vatInclusive:      Boolean = true,  // true=inclusive
    var receiptFooter:     String  = "Thank you for your visit!",
    var vatRegNumber:      String  = "",
    var receiptCopies:     Int     = 1,
    var showEatIn:         Boolean = true,
    var showCollection:    Boolean = true,
    var showDelivery:      Boolean = true,
    var adminPin:          String  = "0000",

    // ── Online ordering ───────────────────────────────────────────────────────
    var onlineApiToken:       String  = "",
    var onlineOrdersToken:    String  = "",
    var onlineOrdersSubdomain:String = "",
    var restaurantPosToken:   String = "",
    var autoAcceptOnlineOrders: Boolean = false,
    var printOnlineOrders:    Boolean = true,

    // ── Integrations ──────────────────────────────────────────────────────────
    var sumupAffiliateKey: String   = "",   // SumUp affiliate key

    // ── Delivery settings ─────────────────────────────────────────────────────
    var deliveryEnabled:      Boolean = false,
    var deliveryCharge:       Double  = 2.50,   // flat delivery fee
    var minimumOrder:         Double  = 15.00,  // minimum order value for delivery
    var freeDeliveryThreshold: Double = 30.00,  // free delivery above this value
    var useAreaPricing:       Boolean = true,   // use area-based pricing

    // ── Printer types ─────────────────────────────────────────────────────────
    var receiptPrinterType:   String = "network",
    var receiptPrinterBt:     String = "",       // Bluetooth MAC address
    var kitchenPrinterType:   String = "network",
    var kitchenPrinterBt:     String = "",       // Bluetooth MAC address
    var paperWidth:           Int    = 80,
)
