/*
 * Keeps the till's whole local state in one SQLite file and provides every read and write the app
 * makes against it. get() builds the single instance, and before publishing it creates the tables,
 * adds missing columns, seeds a brand-new menu and reloads the postcode asset; shared returns that
 * instance and throws until get() has run. Most statements go through the private helpers at the
 * end, which turn Booleans into 0/1 and handle null bind values. Menu rows carry OnlineId and
 * LastLocalEditAt, so local edits, tombstones in DeletedOnlineIds and server menus can be merged.
 * Orders carry two pending flags for two upload queues, and StockMoves is a ledger that is pushed
 * and then deleted.
 */
package com.ralsavio.touchpos.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralsavio.touchpos.App
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import java.util.UUID
import kotlin.math.round
import org.json.JSONObject

/**
 * SQLite data layer: schema, migrations, seed data and all queries.
 * Uses the platform android.database SQLiteDatabase directly.
 */
class Db private constructor(private val ctx: Context) :
    SQLiteOpenHelper(ctx, "touchpos.db", null, 1) {

    // invoked after every local menu edit
    @Volatile var onMenuEditedLocally: (() -> Unit)? = null
    // like onMenuEditedLocally but fired only when stock changed
    @Volatile var onStockChangedLocally: (() -> Unit)? = null

    /**
     * The helper calls this each time a connection opens, before any statement runs, so the
     * journal mode is set before initialize touches the schema.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        // use the rollback journal instead of write-ahead logging
        db.disableWriteAheadLogging()
    }

    companion object {
        /**
         * Volatile so that the unlocked first read in get sees an instance another thread has
         * already published.
         */
        @Volatile private var inst: Db? = null
        /**
         * Double-checked locking. Only the first caller builds the Db and runs initialize. inst is
         * assigned only after initialize returns, so other threads either wait on the lock or see
         * a fully set-up instance. The application context is stored rather than the caller's, so
         * the helper does not keep an Activity alive.
         */
        fun get(ctx: Context): Db = inst ?: synchronized(this) {
            inst ?: Db(ctx.applicationContext).also { it.initialize(); inst = it }
        }
        /**
         * For code that has no Context to pass. It throws IllegalStateException if get has not yet
         * been called in this process.
         */
        val shared: Db get() = inst ?: throw IllegalStateException("Db not initialised")

        /**
         * A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
         * pattern is year-month-day, a literal T, then 24-hour time to the second, in the default
         * time zone and with no zone suffix.
         */
        private fun isoFmt(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK)
        /**
         * Date-only form. Its output is exactly the leading part of iso output for the same
         * moment. The LIKE 'day%' filters used throughout this class depend on that.
         */
        private fun dayFmt(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
        fun iso(d: Date): String = isoFmt().format(d)
        fun isoDate(d: Date): String = dayFmt().format(d)
        /**
         * Never throws: any text that does not match the iso pattern gives the current time
         * instead of an error, so callers always get a Date back.
         */
        fun parse(s: String): Date = try {
            isoFmt().parse(s) ?: Date()
        } catch (e: Exception) {
            Date()
        }
    }

    /**
     * Each access goes through the helper's writableDatabase, which opens the file on first use
     * and then returns the same open connection.
     */
    private val db: SQLiteDatabase get() = writableDatabase

    /**
     * Runs once, from get, before the instance is published. Because of CREATE TABLE IF NOT EXISTS
     * it can run on every launch, so the schema is built here rather than in onCreate. Later
     * schema changes go through migrate, and onUpgrade stays empty.
     */
    private fun initialize() {
        // These statements give the base columns only. Columns added later exist only in migrate,
        // so a fresh install gets them through the same ALTER path as an existing database.
        for (sql in listOf(
            """CREATE TABLE IF NOT EXISTS Categories (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL,
               Color TEXT DEFAULT '#2196F3', SortOrder INTEGER DEFAULT 0, RowGroup INTEGER DEFAULT 0, OnlineId INTEGER DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS MenuItems (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Price REAL NOT NULL,
               CategoryId INTEGER NOT NULL, Color TEXT DEFAULT '#4CAF50', IsAvailable INTEGER DEFAULT 1, SortOrder INTEGER DEFAULT 0,
               OnlineId INTEGER DEFAULT 0, VatExempt INTEGER DEFAULT 0, TrackStock INTEGER DEFAULT 0, StockQty INTEGER DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS Orders (Id INTEGER PRIMARY KEY AUTOINCREMENT, CreatedAt TEXT NOT NULL, CompletedAt TEXT,
               TableNumber TEXT DEFAULT '', ClerkName TEXT DEFAULT '', TaxRate REAL DEFAULT 0.20, AmountPaid REAL DEFAULT 0,
               PaymentMethod INTEGER DEFAULT 0, Status INTEGER DEFAULT 0, OrderType INTEGER DEFAULT 0, CustomerId INTEGER,
               CustomerName TEXT DEFAULT '', CustomerPhone TEXT DEFAULT '', DeliveryAddress TEXT DEFAULT '', DeliveryCharge REAL DEFAULT 0,
               ZReported INTEGER DEFAULT 0, DiscountAmount REAL DEFAULT 0, DriverId INTEGER, DriverName TEXT DEFAULT '',
               DailyNumber INTEGER DEFAULT 0, GlobalNumber INTEGER DEFAULT 0, SyncPending INTEGER DEFAULT 1,
               RestaurantSyncPending INTEGER DEFAULT 1, KitchenNote TEXT DEFAULT '')""",
            """CREATE TABLE IF NOT EXISTS OrderItems (Id INTEGER PRIMARY KEY AUTOINCREMENT, OrderId INTEGER NOT NULL,
               MenuItemId INTEGER NOT NULL, Name TEXT NOT NULL, UnitPrice REAL NOT NULL, Quantity INTEGER NOT NULL, Notes TEXT,
               Options TEXT DEFAULT '', OptionsCharge REAL DEFAULT 0, VatExempt INTEGER DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS Settings (Key TEXT PRIMARY KEY, Value TEXT NOT NULL)""",
            """CREATE TABLE IF NOT EXISTS Tables (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Status INTEGER DEFAULT 0,
               Covers INTEGER DEFAULT 0, GridRow INTEGER DEFAULT 0, GridColumn INTEGER DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS ItemOptions (Id INTEGER PRIMARY KEY AUTOINCREMENT, MenuItemId INTEGER NOT NULL,
               Name TEXT NOT NULL, ExtraCharge REAL NOT NULL DEFAULT 0, SortOrder INTEGER DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS Customers (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Phone TEXT NOT NULL,
               Postcode TEXT DEFAULT '', HouseNumber TEXT DEFAULT '', Street TEXT DEFAULT '', Town TEXT DEFAULT '',
               Notes TEXT DEFAULT '', CreatedAt TEXT NOT NULL)""",
            """CREATE TABLE IF NOT EXISTS DeliveryAreas (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL,
               PostcodePrefix TEXT NOT NULL, Charge REAL NOT NULL DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS OptionSets (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL,
               Color TEXT DEFAULT '#2A2A4A', OnlineId INTEGER DEFAULT 0, IsAvailable INTEGER DEFAULT 1)""",
            """CREATE TABLE IF NOT EXISTS OptionSetItems (Id INTEGER PRIMARY KEY AUTOINCREMENT, OptionSetId INTEGER NOT NULL,
               Name TEXT NOT NULL, ExtraCharge REAL NOT NULL DEFAULT 0, SortOrder INTEGER DEFAULT 0)""",
            """CREATE TABLE IF NOT EXISTS MenuItemOptionSets (MenuItemId INTEGER NOT NULL, OptionSetId INTEGER NOT NULL, PRIMARY KEY (MenuItemId, OptionSetId))""",
            "CREATE TABLE IF NOT EXISTS DeletedOnlineIds (TableName TEXT NOT NULL, OnlineId INTEGER NOT NULL, PRIMARY KEY (TableName, OnlineId))",
            "CREATE TABLE IF NOT EXISTS Drivers (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Phone TEXT NOT NULL DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS CashDrawerEvents (Id INTEGER PRIMARY KEY AUTOINCREMENT, OpenedAt TEXT NOT NULL, OpenedBy TEXT NOT NULL DEFAULT '', ZReported INTEGER DEFAULT 0)",
            """CREATE TABLE IF NOT EXISTS Staff (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Pin TEXT NOT NULL DEFAULT '',
               IsAdmin INTEGER DEFAULT 0, CanAccessReports INTEGER DEFAULT 0, CanPrintZReport INTEGER DEFAULT 0,
               CanDeleteOrders INTEGER DEFAULT 0, CanAccessSettings INTEGER DEFAULT 0, CanApplyDiscount INTEGER DEFAULT 0)""",
            "CREATE TABLE IF NOT EXISTS Postcodes (Id INTEGER PRIMARY KEY AUTOINCREMENT, Street TEXT NOT NULL DEFAULT '', Postcode TEXT NOT NULL, Town TEXT NOT NULL DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS AddedPostcodes (Id INTEGER PRIMARY KEY AUTOINCREMENT, Street TEXT NOT NULL DEFAULT '', Postcode TEXT NOT NULL, Town TEXT NOT NULL DEFAULT '', CreatedAt TEXT DEFAULT '')",
        )) db.execSQL(sql)

        // Order matters. migrate must add its columns and the StockMoves and OrderStock tables
        // before any query reads them. seedIfEmpty needs the tables created above. importPostcodes
        // refills the Postcodes table on every launch.
        migrate(); seedIfEmpty(); importPostcodes()
    }

    // ── Column-based schema migrations (add missing columns on upgrade) ───────
    private fun columns(table: String): Set<String> {
        val cols = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            while (c.moveToNext()) cols.add(c.getString(1))
        }
        return cols
    }

    private fun migrateAdd(table: String, column: String, type: String) {
        // Adds the column only when it is missing, so migrate can run on every launch. Table,
        // column and type are spliced into the SQL text because identifiers cannot be bound, and
        // every caller passes constants.
        if (column !in columns(table)) db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
    }

    /**
     * Runs on every launch, after the base tables exist. Each step checks before it alters
     * anything. Order matters only where a step reads a column that an earlier step adds, as the
     * VatMode backfill does with VatExempt.
     */
    private fun migrate() {
        migrateAdd("MenuItems", "LastLocalEditAt", "INTEGER DEFAULT 0")
        // must be added for existing installs
        migrateAdd("Staff", "CanEditOrders", "INTEGER DEFAULT 0")

        migrateAdd("Categories", "LastLocalEditAt", "INTEGER DEFAULT 0")
        migrateAdd("OptionSets", "LastLocalEditAt", "INTEGER DEFAULT 0")

        // per-item VAT mode and custom VAT rate
        if ("VatMode" !in columns("MenuItems")) {
            // VatMode and VatRate are added together under a single check, and the UPDATE runs
            // only in that same pass. Items flagged VatExempt therefore become 'zero' exactly
            // once, and later edits to VatMode are never overwritten by this step.
            db.execSQL("ALTER TABLE MenuItems ADD COLUMN VatMode TEXT DEFAULT 'standard'")
            db.execSQL("ALTER TABLE MenuItems ADD COLUMN VatRate REAL DEFAULT 0")
            db.execSQL("UPDATE MenuItems SET VatMode='zero' WHERE VatExempt=1")
        }
        migrateAdd("OrderItems", "VatMode", "TEXT DEFAULT ''")
        migrateAdd("OrderItems", "VatRate", "REAL DEFAULT 0")
        // TaxAmount has no default, so orders saved before the column existed read NULL. The
        // report queries turn that NULL into -1 with COALESCE before their row readers see it.
        migrateAdd("Orders", "TaxAmount", "REAL")
        migrateAdd("Customers", "OnlineId", "INTEGER DEFAULT 0")

        // stock movement ledger, pushed to the server
        db.execSQL("CREATE TABLE IF NOT EXISTS StockMoves (Id INTEGER PRIMARY KEY AUTOINCREMENT, MoveId TEXT NOT NULL, MenuItemId INTEGER NOT NULL, Kind TEXT NOT NULL, Qty INTEGER NOT NULL, CreatedAt TEXT DEFAULT '')")
        // Holds, per order and menu item, the quantity already taken from stock. countStock can
        // then apply only the difference when an order is saved again or deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS OrderStock (OrderId INTEGER NOT NULL, MenuItemId INTEGER NOT NULL, Qty INTEGER NOT NULL, PRIMARY KEY (OrderId, MenuItemId))")
    }

    /**
     * Seeds only a new database, one whose Categories table has never had a row, so categories
     * the user deleted don't come back. Items refer to categories 1 to 6, which matches the ids a
     * fresh AUTOINCREMENT table hands out for the six inserts above.
     */
    private fun seedIfEmpty() {
        // SQLite adds a Categories row to sqlite_sequence on the first AUTOINCREMENT insert and
        // keeps it after every category is deleted. A count of 0 therefore means no category was
        // ever inserted.
        if (queryInt("SELECT COUNT(*) FROM sqlite_sequence WHERE name = ?", "Categories") != 0) return
        val cats = listOf(
            "Starters" to "#E91E63", "Mains" to "#2196F3", "Sides" to "#FF9800",
            "Desserts" to "#9C27B0", "Drinks" to "#00BCD4", "Specials" to "#F44336")
        // SortOrder follows list position, 0 to 5, so the categories show in this order.
        cats.forEachIndexed { i, (n, c) -> exec("INSERT INTO Categories (Name, Color, SortOrder) VALUES (?,?,?)", n, c, i) }

        // n is the name, p the price and c the 1-based category id that the inserts above produce.
        data class S(val n: String, val p: Double, val c: Int)
        val items = listOf(
            S("Soup of the Day", 4.50, 1), S("Garlic Bread", 3.50, 1), S("Prawn Cocktail", 6.00, 1),
            S("Grilled Chicken", 12.50, 2), S("Beef Burger", 11.00, 2), S("Fish & Chips", 13.50, 2), S("Pasta Carbonara", 10.50, 2),
            S("Chips", 3.00, 3), S("Side Salad", 3.50, 3), S("Onion Rings", 3.50, 3),
            S("Chocolate Cake", 5.50, 4), S("Ice Cream", 4.00, 4),
            S("Coke", 2.50, 5), S("Lemonade", 2.50, 5), S("Water", 1.50, 5), S("Coffee", 2.50, 5),
            S("Today's Special", 14.00, 6))
        // Each item takes its category's colour. m.c is 1-based, so c = 5 reads cats[4], the fifth
        // pair. SortOrder is the index across the whole list rather than within the category,
        // which still keeps each category's items in list order.
        items.forEachIndexed { i, m ->
            val color = cats[m.c - 1].second
            exec("INSERT INTO MenuItems (Name, Price, CategoryId, Color, SortOrder) VALUES (?,?,?,?,?)",
                m.n, m.p, m.c, color, i)
        }

        // Twelve tables named T1 to T12, laid out in a grid four columns wide. For i = 5 the name
        // is T6, the row is 5 / 4 = 1 and the column is 5 % 4 = 1.
        repeat(12) { i ->
            exec("INSERT INTO Tables (Name, GridRow, GridColumn) VALUES (?,?,?)",
                "T" + (i + 1), i / 4, i % 4)
        }
    }

    /**
     * Reloads the bundled CSV on every launch. The delete and all inserts share one transaction,
     * so if anything fails partway the table keeps its previous contents. Entries added by users
     * live in AddedPostcodes and are not touched.
     */
    private fun importPostcodes() {
        try {
            ctx.assets.open("im_postcodes.csv").bufferedReader().useLines { lines ->
                db.beginTransaction()
                try {
                    // The DELETE runs inside the transaction, so a failed reload rolls it back as
                    // well.
                    db.execSQL("DELETE FROM Postcodes")
                    // Compiled once and reused for every row. clearBindings after each insert
                    // keeps one row's values from carrying over into the next.
                    val stmt = db.compileStatement(
                        "INSERT INTO Postcodes (Street, Postcode, Town) VALUES (?,?,?)")
                    // drop(1) skips the header line. Each line is split on every comma, and quotes
                    // and spaces are trimmed from both ends of each field. Fields are read in the
                    // order street, postcode, town.
                    lines.drop(1).forEach { line ->
                        val cols = line.split(",").map { it.trim('"', ' ') }
                        // Rows with fewer than three fields or an empty postcode are skipped.
                        // Fields after the third are ignored.
                        if (cols.size >= 3 && cols[1].isNotEmpty()) {
                            stmt.bindString(1, cols[0]); stmt.bindString(2, cols[1]); stmt.bindString(3, cols[2])
                            stmt.executeInsert(); stmt.clearBindings()
                        }
                    }
                    stmt.close()
                    // Reached only if every row has gone in. Otherwise endTransaction in the
                    // finally block rolls back, and the outer catch lets initialize carry on.
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
        } catch (_: Exception) { /* optional asset; ignore if missing */ }
    }

    // ── Settings ────────────────────────────────────────────────────────────
    fun getSettings(): AppSettings {
        // All keys are loaded in one query before AppSettings is built. A missing key, or a number
        // that fails to parse, falls back to the default written beside it.
        val map = mutableMapOf<String, String>()
        query("SELECT Key, Value FROM Settings", emptyArray()) { c ->
            map[c.getString(0)] = c.getString(1)
        }
        fun s(k: String, def: String) = map[k] ?: def
        fun d(k: String, def: Double) = map[k]?.toDoubleOrNull() ?: def
        fun i(k: String, def: Int) = map[k]?.toIntOrNull() ?: def
        // Booleans are stored as the text "1" or "0". Any other stored text reads as false, and a
        // missing key uses def.
        fun b(k: String, def: Boolean) = (map[k] ?: if (def) "1" else "0") == "1"
        // ReceiptPrinterStar and KitchenPrinterStar fall back to the shared PrinterStarMode key
        // when they have no row. A store holding only PrinterStarMode therefore gives both
        // printers that mode.
        return AppSettings(
            restaurantName = s("RestaurantName", "My Restaurant"),
            address = s("Address", ""), phone = s("Phone", ""), currency = s("Currency", "£"),
            taxRate = d("TaxRate", 0.20),
            receiptPrinterIp = s("ReceiptPrinterIp", ""), receiptPrinterPort = i("ReceiptPrinterPort", 9100),
            kitchenPrinterIp = s("KitchenPrinterIp", ""), kitchenPrinterPort = i("KitchenPrinterPort", 9100),
            printerStarMode = b("PrinterStarMode", false),
            receiptPrinterStar = b("ReceiptPrinterStar", b("PrinterStarMode", false)),
            kitchenPrinterStar = b("KitchenPrinterStar", b("PrinterStarMode", false)),
            vatEnabled = b("VatEnabled", true), vatInclusive = b("VatInclusive", true),
            receiptFooter = s("ReceiptFooter", "Thank you for your visit!"), vatRegNumber = s("VatRegNumber", ""),
            receiptCopies = i("ReceiptCopies", 1), showEatIn = b("ShowEatIn", true),
            showCollection = b("ShowCollection", true), showDelivery = b("ShowDelivery", true),
            adminPin = s("AdminPin", "0000"),
            onlineApiToken = s("OnlineApiToken", ""), onlineOrdersToken = s("OnlineOrdersToken", ""),
            onlineOrdersSubdomain = s("OnlineOrdersSubdomain", ""), restaurantPosToken = s("RestaurantPosToken", ""),
            autoAcceptOnlineOrders = b("AutoAcceptOnlineOrders", false),
            printOnlineOrders = b("PrintOnlineOrders", true),
            sumupAffiliateKey = s("SumupAffiliateKey", ""),
            deliveryEnabled = b("DeliveryEnabled", false),
            deliveryCharge = d("DeliveryCharge", 2.5), minimumOrder = d("MinimumOrder", 15.0),
            freeDeliveryThreshold = d("FreeDeliveryThreshold", 30.0),
            useAreaPricing = b("UseAreaPricing", true),
            receiptPrinterType = s("ReceiptPrinterType", "network"), receiptPrinterBt = s("ReceiptPrinterBt", ""),
            kitchenPrinterType = s("KitchenPrinterType", "network"), kitchenPrinterBt = s("KitchenPrinterBt", ""),
            paperWidth = i("PaperWidth", 80))
    }

    /**
     * INSERT OR REPLACE on the Key primary key makes this an upsert. Values are always stored as
     * text.
     */
    fun saveSetting(key: String, value: String) =
        exec("INSERT OR REPLACE INTO Settings (Key, Value) VALUES (?,?)", key, value)

    /**
     * Returns null when the key has no row or its value is NULL.
     */
    fun getSetting(key: String): String? =
        queryString("SELECT Value FROM Settings WHERE Key=?", key)

    fun saveSettings(s: AppSettings) {
        val b = { v: Boolean -> if (v) "1" else "0" }
        mapOf(
            "RestaurantName" to s.restaurantName, "Address" to s.address, "Phone" to s.phone, "Currency" to s.currency,
            "TaxRate" to s.taxRate.toString(), "ReceiptPrinterIp" to s.receiptPrinterIp,
            "ReceiptPrinterPort" to s.receiptPrinterPort.toString(), "KitchenPrinterIp" to s.kitchenPrinterIp,
            "KitchenPrinterPort" to s.kitchenPrinterPort.toString(),
            "PrinterStarMode" to b(s.receiptPrinterStar || s.kitchenPrinterStar),
            "ReceiptPrinterStar" to b(s.receiptPrinterStar),
            "KitchenPrinterStar" to b(s.kitchenPrinterStar),
            "VatEnabled" to b(s.vatEnabled), "VatInclusive" to b(s.vatInclusive),
            "ReceiptFooter" to s.receiptFooter, "VatRegNumber" to s.vatRegNumber,
            "ReceiptCopies" to s.receiptCopies.toString(), "ShowEatIn" to b(s.showEatIn),
            "ShowCollection" to b(s.showCollection), "ShowDelivery" to b(s.showDelivery),
            "AdminPin" to s.adminPin,
            "OnlineApiToken" to s.onlineApiToken, "OnlineOrdersToken" to s.onlineOrdersToken,
            "OnlineOrdersSubdomain" to s.onlineOrdersSubdomain, "RestaurantPosToken" to s.restaurantPosToken,
            "AutoAcceptOnlineOrders" to b(s.autoAcceptOnlineOrders),
            "PrintOnlineOrders" to b(s.printOnlineOrders),
            "SumupAffiliateKey" to s.sumupAffiliateKey,
            "DeliveryEnabled" to b(s.deliveryEnabled), "DeliveryCharge" to s.deliveryCharge.toString(),
            "MinimumOrder" to s.minimumOrder.toString(), "FreeDeliveryThreshold" to s.freeDeliveryThreshold.toString(),
            "UseAreaPricing" to b(s.useAreaPricing),
            "ReceiptPrinterType" to s.receiptPrinterType, "ReceiptPrinterBt" to s.receiptPrinterBt,
            "KitchenPrinterType" to s.kitchenPrinterType, "KitchenPrinterBt" to s.kitchenPrinterBt,
            "PaperWidth" to s.paperWidth.toString(),
        ).forEach { (k, v) -> saveSetting(k, v) }
    }

    // ── Categories ──────────────────────────────────────────────────────────
    // unix seconds, stamped into LastLocalEditAt on local menu edits
    private val now: Int get() = (System.currentTimeMillis() / 1000).toInt()
    /**
     * Calls the listener, if one is set, on the caller's thread, after the row has been written.
     */
    private fun menuEdited() { onMenuEditedLocally?.invoke() }

    fun getCategories(): List<Category> {
        val list = mutableListOf<Category>()
        // Sorted by RowGroup, then SortOrder, with Id breaking ties. A NULL colour is read as the
        // column's default colour.
        query("SELECT Id, Name, Color, SortOrder, RowGroup FROM Categories ORDER BY RowGroup, SortOrder, Id", emptyArray()) { c ->
            list.add(Category(c.getInt(0), c.getString(1), c.getString(2) ?: "#2196F3", c.getInt(3), c.getInt(4)))
        }
        return list
    }

    /**
     * Id 0 means a new row. Both branches stamp LastLocalEditAt with now, in unix seconds, so
     * applyServerMenu can tell the category was edited here since a given sync point and leave it
     * alone. OnlineId is not written here.
     */
    fun saveCategory(c: Category) {
        if (c.id == 0) exec("INSERT INTO Categories (Name, Color, SortOrder, RowGroup, LastLocalEditAt) VALUES (?,?,?,?,?)", c.name, c.color, c.sortOrder, c.rowGroup, now)
        else exec("UPDATE Categories SET Name=?, Color=?, SortOrder=?, RowGroup=?, LastLocalEditAt=? WHERE Id=?", c.name, c.color, c.sortOrder, c.rowGroup, now, c.id)
        menuEdited()
    }

    fun deleteCategory(id: Int) {
        // If the server already knows the category, its OnlineId goes into DeletedOnlineIds before
        // the row is removed. applyServerMenu then skips it rather than recreating it, and
        // hasUnsyncedMenuEntries reports work to send. OR IGNORE absorbs a repeated tombstone.
        val online = queryInt("SELECT OnlineId FROM Categories WHERE Id = ?", id); if (online > 0) exec("INSERT OR IGNORE INTO DeletedOnlineIds (TableName, OnlineId) VALUES ('Categories', ?)", online)
        exec("DELETE FROM Categories WHERE Id=?", id)
        menuEdited()
    }

    // ── Menu Items ──────────────────────────────────────────────────────────
    private val itemCols =
        "m.Id, m.Name, m.Price, m.CategoryId, COALESCE(c.Name,''), m.Color, m.IsAvailable, m.SortOrder, " +
        "m.VatExempt, m.TrackStock, m.StockQty, COALESCE(m.VatMode,''), COALESCE(m.VatRate,0)"

    /**
     * Reads columns by position in itemCols order, so the two must stay aligned. An empty VatMode,
     * which COALESCE also produces for NULL, becomes 'zero' when VatExempt is 1 and 'standard'
     * otherwise.
     */
    private fun menuItem(c: Cursor) = MenuItem(
        id = c.getInt(0), name = c.getString(1), price = c.getDouble(2),
        categoryId = c.getInt(3), categoryName = c.getString(4) ?: "",
        color = c.getString(5) ?: "#4CAF50", isAvailable = c.getInt(6) == 1,
        sortOrder = c.getInt(7), vatExempt = c.getInt(8) == 1,
        trackStock = c.getInt(9) == 1, stockQty = c.getInt(10),
        vatMode = c.getString(11)?.takeIf { it.isNotEmpty() } ?: (if (c.getInt(8) == 1) "zero" else "standard"),
        vatRate = c.getDouble(12))

    /**
     * Returns only available items, and with a category id only that category. LEFT JOIN keeps
     * items whose category no longer exists, with an empty categoryName.
     */
    fun getMenuItems(categoryId: Int? = null): List<MenuItem> {
        val list = mutableListOf<MenuItem>()
        if (categoryId != null) query(
            "SELECT $itemCols FROM MenuItems m LEFT JOIN Categories c ON c.Id=m.CategoryId WHERE m.CategoryId=? AND m.IsAvailable=1 ORDER BY m.SortOrder, m.Id",
            arrayOf(categoryId)) { list.add(menuItem(it)) }
        else query(
            "SELECT $itemCols FROM MenuItems m LEFT JOIN Categories c ON c.Id=m.CategoryId WHERE m.IsAvailable=1 ORDER BY m.SortOrder, m.Id",
            emptyArray()) { list.add(menuItem(it)) }
        return list
    }

    /**
     * Includes unavailable items, sorted by category id and then position, for editing screens.
     */
    fun getAllMenuItems(): List<MenuItem> {
        val list = mutableListOf<MenuItem>()
        query(
            "SELECT $itemCols FROM MenuItems m LEFT JOIN Categories c ON c.Id=m.CategoryId ORDER BY m.CategoryId, m.SortOrder, m.Id",
            emptyArray()) { list.add(menuItem(it)) }
        return list
    }

    fun saveMenuItem(item: MenuItem): Int {
        // Any mode other than custom, zero or exempt is stored as 'standard'. VatExempt is set to
        // 1 for zero or exempt so it agrees with VatMode. VatRate is kept only for custom and
        // clamped to 0 to 100, so 120 is stored as 100 and a standard item stores 0.
        val mode = if (item.vatMode in listOf("custom", "zero", "exempt")) item.vatMode else "standard"
        val vatExempt = mode == "zero" || mode == "exempt"
        val vatRate = if (mode == "custom") item.vatRate.coerceIn(0.0, 100.0) else 0.0
        // A negative quantity is stored as 0, and the stock move below records that clamped value.
        val qty = maxOf(0, item.stockQty)
        val trackChanged: Boolean
        val itemId: Int
        if (item.id == 0) {
            exec("INSERT INTO MenuItems (Name, Price, CategoryId, Color, IsAvailable, SortOrder, VatExempt, TrackStock, StockQty, VatMode, VatRate, LastLocalEditAt) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                item.name, item.price, item.categoryId, item.color, b(item.isAvailable), item.sortOrder,
                b(vatExempt), b(item.trackStock), qty, mode, vatRate, now)
            // A new item counts as a stock change only if it is tracked from the start. lastId
            // must be read right after the insert, before any other insert on this connection.
            itemId = lastId(); trackChanged = item.trackStock
        } else {
            // Read the stored values before the UPDATE so the comparison sees the old state.
            val prevTrack = queryInt("SELECT TrackStock FROM MenuItems WHERE Id=?", item.id) == 1
            val prevQty = queryInt("SELECT StockQty FROM MenuItems WHERE Id=?", item.id)
            // A 'set' move is logged when tracking is on and either it was off before or the
            // quantity differs. For example, tracked 10 edited to 7 logs set 7. Switching tracking
            // off logs nothing.
            trackChanged = item.trackStock && (!prevTrack || prevQty != qty)
            exec("UPDATE MenuItems SET Name=?, Price=?, CategoryId=?, Color=?, IsAvailable=?, SortOrder=?, VatExempt=?, TrackStock=?, StockQty=?, VatMode=?, VatRate=?, LastLocalEditAt=? WHERE Id=?",
                item.name, item.price, item.categoryId, item.color, b(item.isAvailable), item.sortOrder,
                b(vatExempt), b(item.trackStock), qty, mode, vatRate, now, item.id)
            itemId = item.id
        }
        // The move records the absolute quantity, not a difference. While it is pending,
        // applyServerStock leaves this item's server stock unapplied.
        if (trackChanged) addStockMove(itemId, "set", qty)
        menuEdited()
        // Runs after menuEdited, so a tracked quantity change fires both listeners and bumps
        // App.menuVersion.
        if (trackChanged) stockChanged()
        return itemId
    }

    // MARK: - Stock counting

    /** Whether stock is tracked, and the on-hand quantity, for one menu item. */
    fun stockInfo(menuItemId: Int): Pair<Boolean, Int>? =
        queryList("SELECT TrackStock, StockQty FROM MenuItems WHERE Id=?", arrayOf(menuItemId)) { c ->
            (c.getInt(0) == 1) to c.getInt(1)
        }.firstOrNull()

    /**
     * Every move gets a fresh random UUID, which pendingStockMoves sends as its id. Qty is the new
     * level for 'set' and the change for 'sale'; a 'sale' is negative when an order line is
     * reduced or the order is deleted.
     */
    private fun addStockMove(menuItemId: Int, kind: String, qty: Int) =
        exec("INSERT INTO StockMoves (MoveId, MenuItemId, Kind, Qty, CreatedAt) VALUES (?,?,?,?,?)",
            UUID.randomUUID().toString(), menuItemId, kind, qty, iso(Date()))

    private fun stockChanged() {
        onStockChangedLocally?.invoke()
        // Bumps the shared counter by one so that observers of App.menuVersion reload.
        App.menuVersion.value += 1
    }

    /**
     * Brings stock in line with an order's current lines by comparing them with what OrderStock
     * says this order has already taken. Each call leaves OrderStock equal to the new lines, so
     * calls can repeat.
     */
    private fun countStock(orderId: Int, items: List<OrderItem>) {
        // Lines with menuItemId 0 or below are left out. Quantities for the same item are summed
        // across lines, so two lines of item 4 with quantities 2 and 1 give {4: 3}.
        val newHad = items.filter { it.menuItemId > 0 }
            .groupBy { it.menuItemId }.mapValues { (_, v) -> v.sumOf { it.quantity } }
        val old = queryList("SELECT MenuItemId, Qty FROM OrderStock WHERE OrderId=?", arrayOf(orderId)) { c ->
            c.getInt(0) to c.getInt(1)
        }.toMap()
        var changed = false
        // The union of both key sets covers items added, changed and removed since the last call.
        for (itemId in (newHad.keys + old.keys)) {
            // delta is how many more units this order now uses. {4: 3} against an old {4: 1} gives
            // 2. An item dropped from the order gives a negative delta, which puts its units back.
            val delta = (newHad[itemId] ?: 0) - (old[itemId] ?: 0)
            if (delta == 0) continue
            // Only tracked items change stock and get a ledger entry. OrderStock below is updated
            // for every item, tracked or not.
            if (queryInt("SELECT TrackStock FROM MenuItems WHERE Id=?", itemId) == 1) {
                // MAX(0, …) keeps stock from going below zero. Selling 5 against 3 leaves 0, and a
                // negative delta adds units back: 0 minus -2 gives 2.
                exec("UPDATE MenuItems SET StockQty = MAX(0, StockQty - ?) WHERE Id=?", delta, itemId)
                addStockMove(itemId, "sale", delta); changed = true
            }
            val had = newHad[itemId] ?: 0
            // Store the new total for the item, or drop its row when the order no longer has it,
            // so the next call compares against this state.
            if (had > 0) exec("INSERT OR REPLACE INTO OrderStock (OrderId, MenuItemId, Qty) VALUES (?,?,?)", orderId, itemId, had)
            else exec("DELETE FROM OrderStock WHERE OrderId=? AND MenuItemId=?", orderId, itemId)
        }
        // Listeners fire once per call, and only if a tracked item changed.
        if (changed) stockChanged()
    }

    /**
     * Returns moves to push, each as the local row id plus its payload. Callers hand those row ids
     * to deleteStockMoves after a successful push.
     */
    fun pendingStockMoves(): List<Pair<Int, Map<String, Any?>>> {
        // Moves of deleted menu items can never be sent, so they are removed first. Moves for
        // items without an OnlineId stay in the table and are not returned until the item has one.
        exec("DELETE FROM StockMoves WHERE MenuItemId NOT IN (SELECT Id FROM MenuItems)")
        return queryList(
            "SELECT s.Id, s.MoveId, m.OnlineId, s.Kind, s.Qty FROM StockMoves s JOIN MenuItems m ON m.Id=s.MenuItemId WHERE m.OnlineId > 0 ORDER BY s.Id",
            emptyArray()) { c ->
            val rowid = c.getInt(0)
            val payload = mapOf<String, Any?>(
                "id" to c.getString(1),              // MoveId GUID
                "item_id" to c.getInt(2),            // server id
                "kind" to c.getString(3),
                "qty" to c.getInt(4))
            rowid to payload
        }
    }

    /**
     * One DELETE per id with no transaction. An empty list does nothing.
     */
    fun deleteStockMoves(ids: List<Int>) {
        for (id in ids) exec("DELETE FROM StockMoves WHERE Id=?", id)
    }

    /**
     * Takes server item id mapped to server quantity and writes a local quantity that also
     * subtracts sales not yet pushed.
     */
    fun applyServerStock(stock: Map<Int, Int>) {
        if (stock.isEmpty()) return
        var changed = false
        for ((serverId, serverQty) in stock) {
            // Server ids with no local item are skipped. queryInt gives 0 when no row matches, and
            // takeIf turns that into null.
            val localId = queryInt("SELECT Id FROM MenuItems WHERE OnlineId=? LIMIT 1", serverId).takeIf { it > 0 } ?: continue
            // A pending 'set' move means a local count the server has not yet seen. The local
            // value stands until that move is pushed and deleted.
            if (queryInt("SELECT COUNT(*) FROM StockMoves WHERE MenuItemId=? AND Kind='set'", localId) > 0) continue
            // Sales still in the ledger have not reached the server, so they are subtracted.
            // Server 20 with 3 unsent units sold gives 17, and a negative result is clamped to 0.
            val soldLocal = queryInt("SELECT COALESCE(SUM(Qty),0) FROM StockMoves WHERE MenuItemId=? AND Kind='sale'", localId)
            val local = maxOf(0, serverQty - soldLocal)
            // Skip only when the quantity already matches and tracking is already on. An untracked
            // item with a matching quantity is still switched to tracked.
            if (queryInt("SELECT StockQty FROM MenuItems WHERE Id=?", localId) == local
                && queryInt("SELECT TrackStock FROM MenuItems WHERE Id=?", localId) == 1) continue
            // Any item the server reports stock for becomes tracked here.
            exec("UPDATE MenuItems SET StockQty=?, TrackStock=1 WHERE Id=?", local, localId)
            changed = true
        }
        // Only App.menuVersion is bumped. onStockChangedLocally is not called for stock taken from
        // the server.
        if (changed) App.menuVersion.value += 1
    }

    /**
     * Tombstones a known OnlineId as deleteCategory does, then removes the item's option-set links
     * before the item. Its StockMoves rows are removed on the next pendingStockMoves call.
     */
    fun deleteMenuItem(id: Int) {
        val online = queryInt("SELECT OnlineId FROM MenuItems WHERE Id = ?", id); if (online > 0) exec("INSERT OR IGNORE INTO DeletedOnlineIds (TableName, OnlineId) VALUES ('MenuItems', ?)", online)
        exec("DELETE FROM MenuItemOptionSets WHERE MenuItemId=?", id)
        exec("DELETE FROM MenuItems WHERE Id=?", id)
        menuEdited()
    }

    // ── Item Options (option sets linked to a menu item, plus per-item options) ──
    fun getItemOptions(menuItemId: Int): List<ItemOption> {
        // Choices come first from every available option set linked to the item, grouped by set
        // and ordered within each set. The item's own ItemOptions rows follow.
        // ItemOptionWithMenuItem is given the menu item id to map the first query's rows.
        val list = queryList(
            """SELECT oi.Id, oi.OptionSetId, oi.Name, oi.ExtraCharge, os.Color, os.Name FROM OptionSetItems oi
            JOIN OptionSets os ON os.Id = oi.OptionSetId JOIN MenuItemOptionSets m ON m.OptionSetId = oi.OptionSetId
            WHERE m.MenuItemId = ? AND os.IsAvailable = 1 ORDER BY oi.OptionSetId, oi.SortOrder, oi.Id""",
            arrayOf(menuItemId), ItemOptionWithMenuItem(menuItemId)).toMutableList()
        list += queryList(
            "SELECT Id, MenuItemId, Name, ExtraCharge FROM ItemOptions WHERE MenuItemId=? ORDER BY SortOrder, Id",
            arrayOf(menuItemId), ItemOptionRow)
        return list
    }

    // ── Orders ──────────────────────────────────────────────────────────────
    fun saveOrder(order: Order, adjustStock: Boolean = false) {
        // A null completedAt is stored as an empty string rather than NULL.
        val completed = order.completedAt?.let { iso(it) } ?: ""
        // An existing order is updated in place, and both sync flags are set to 1 so the next pass
        // of each upload sends it again. CreatedAt, DailyNumber and GlobalNumber are left as they
        // were.
        if (order.id > 0) {
            exec("""UPDATE Orders SET CompletedAt=?, OrderType=?, TableNumber=?, ClerkName=?, TaxRate=?, AmountPaid=?, PaymentMethod=?, Status=?,
                CustomerId=?, CustomerName=?, CustomerPhone=?, DeliveryAddress=?, DeliveryCharge=?, DiscountAmount=?, DriverId=?, DriverName=?,
                KitchenNote=?, TaxAmount=?, SyncPending=1, RestaurantSyncPending=1 WHERE Id=?""",
                completed, order.orderType.raw, order.tableNumber, order.clerkName, order.taxRate,
                order.amountPaid, order.paymentMethod.raw, order.status.raw,
                order.customerId, order.customerName, order.customerPhone, order.deliveryAddress, order.deliveryCharge,
                order.discountAmount, order.driverId, order.driverName, order.kitchenNote, order.taxAmount, order.id)
            // Lines are replaced as a whole: every old OrderItems row is deleted and the current
            // list is inserted below.
            exec("DELETE FROM OrderItems WHERE OrderId=?", order.id)
        } else {
            // DailyNumber is one more than the highest among orders not yet Z-reported whose
            // CreatedAt is today's date. The date is taken from the clock, not from
            // order.createdAt. MAX over no rows is NULL, which queryInt reads as 0, so numbering
            // restarts at 1 after markZReported or on a new day.
            order.dailyNumber = queryInt("SELECT MAX(DailyNumber) FROM Orders WHERE ZReported=0 AND CreatedAt LIKE ?",
                isoDate(Date()) + "%") + 1
            // GlobalNumber is one more than the highest stored and does not reset. Both numbers
            // are also written back onto the passed Order.
            order.globalNumber = queryInt("SELECT MAX(GlobalNumber) FROM Orders") + 1
            val created = iso(order.createdAt)
            exec("""INSERT INTO Orders (CreatedAt, CompletedAt, OrderType, TableNumber, ClerkName, TaxRate, AmountPaid, PaymentMethod, Status,
                CustomerId, CustomerName, CustomerPhone, DeliveryAddress, DeliveryCharge, DiscountAmount, DriverId, DriverName, DailyNumber,
                GlobalNumber, KitchenNote, TaxAmount, SyncPending, RestaurantSyncPending) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,1)""",
                created, completed, order.orderType.raw, order.tableNumber, order.clerkName, order.taxRate,
                order.amountPaid, order.paymentMethod.raw, order.status.raw,
                order.customerId, order.customerName, order.customerPhone, order.deliveryAddress, order.deliveryCharge,
                order.discountAmount, order.driverId, order.driverName, order.dailyNumber, order.globalNumber,
                order.kitchenNote, order.taxAmount)
            // The new row id is written back to order.id, which the line inserts and countStock
            // below depend on.
            order.id = lastId()
        }
        // Options are stored as one comma-joined string. customVatRate is stored in the VatRate
        // column.
        for (item in order.items) {
            exec("INSERT INTO OrderItems (OrderId, MenuItemId, Name, UnitPrice, Quantity, Notes, Options, OptionsCharge, VatExempt, VatMode, VatRate) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                order.id, item.menuItemId, item.name, item.unitPrice, item.quantity, item.notes,
                item.options.joinToString(","), item.optionsCharge, b(item.vatExempt), item.vatMode, item.customVatRate)
        }
        // For eat-in orders with a table name, the Tables row with that Name is set free when the
        // order is paid and occupied otherwise. The match is by name, not by id.
        if (order.orderType == OrderType.EAT_IN && order.tableNumber.isNotEmpty()) {
            exec("UPDATE Tables SET Status=? WHERE Name=?", if (order.status == OrderStatus.PAID) TableStatus.FREE.raw else TableStatus.OCCUPIED.raw, order.tableNumber)
        }
        // Stock moves only when the caller asks. Because countStock compares against OrderStock,
        // saving an unchanged order again with adjustStock true changes nothing.
        if (adjustStock) countStock(order.id, order.items)
    }

    /**
     * Closes the current reporting period. Every order and drawer event not yet reported is
     * flagged, so currentOnly reports start empty and DailyNumber starts again at 1.
     */
    fun markZReported() {
        exec("UPDATE Orders SET ZReported=1 WHERE ZReported=0")
        exec("UPDATE CashDrawerEvents SET ZReported=1 WHERE ZReported=0")
    }

    /** local order id matching a till order id and its creation time, or null */
    fun findTillOrder(posOrderId: String, orderedAt: String): Int? {
        // posOrderId must be a local Id written in decimal. Any other text returns null.
        val id = posOrderId.toIntOrNull() ?: return null
        // Both sides are cut to 19 characters, and the stored T becomes a space. An orderedAt
        // written as date, space, time to the second therefore matches, and anything after the
        // seconds is ignored.
        return queryList("SELECT Id FROM Orders WHERE Id=? AND substr(replace(CreatedAt,'T',' '),1,19)=?",
            arrayOf(id, orderedAt.take(19))) { it.getInt(0) }.firstOrNull()
    }

    /** rewrite a till order's items, totals and payment from the back-office edit.
     *  existing lines are matched by menu item, name and options, falling back to name */
    fun applyBackOfficeEdit(id: Int, items: List<JSONObject>, delivery: Double,
                            total: Double, tax: Double, payment: String) {
        // Returns without change when the order does not exist.
        val order = getFullOrder(id) ?: return
        val old = order.items.toMutableList()
        val newItems = items.map { m ->
            val qty = maxOf(1, m.optInt("quantity", 1))
            // line_total divided by quantity gives the unit price including add-ons. For example,
            // line_total 13.0 with quantity 2 gives 6.5.
            val unit = m.optDouble("line_total", 0.0) / qty   // line_total includes addons
            // unit_price is the base price. When it is absent it equals unit, so the options
            // charge works out to 0.
            val baseUnit = m.optDouble("unit_price", unit)
            val options = m.optJSONArray("options")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
            // First looks for an old line with the same menu item, name and options, and failing
            // that any old line with the same name.
            var old1 = old.firstOrNull { it.menuItemId == m.optInt("menu_item_id", -1) && it.name == m.optString("name") && it.options == options }
            if (old1 == null) old1 = old.firstOrNull { it.name == m.optString("name") }
            // Each matched line is removed from old, so two incoming lines never claim the same
            // one. A matched line keeps its notes, options and VAT fields, and only price,
            // quantity and options charge are replaced. optionsCharge is unit minus base, rounded
            // to pennies and floored at 0: unit 6.5 and base 5.0 give 1.5.
            if (old1 != null) old.remove(old1)
            (old1 ?: OrderItem(menuItemId = m.optInt("menu_item_id", 0), name = m.optString("name"),
                unitPrice = baseUnit, options = options)).copy(
                unitPrice = baseUnit, quantity = qty,
                optionsCharge = maxOf(0.0, Math.round((unit - baseUnit) * 100) / 100.0))
        }
        // Payment text is compared case-insensitively. Unknown values map to NONE.
        val pay = when (payment.lowercase()) {
            "cash" -> PaymentMethod.CASH
            "card", "sumup" -> PaymentMethod.CARD
            else -> PaymentMethod.NONE
        }
        // Sums each line's lineTotal, built from the prices and quantities set above.
        val subtotal = newItems.sumOf { it.lineTotal }
        // The discount is whatever the back-office total leaves out. Subtotal 20.00 plus delivery
        // 2.50 against a total of 20.00 gives 2.50. A total above subtotal plus delivery gives 0
        // rather than a negative discount.
        val discount = maxOf(0.0, Math.round((subtotal + delivery - total) * 100) / 100.0)
        // AmountPaid is the total for a recognised payment and 0 otherwise. SyncPending is set to
        // 0 and RestaurantSyncPending to 1. Status, table state and stock are not changed here.
        exec("UPDATE Orders SET DeliveryCharge=?, DiscountAmount=?, AmountPaid=?, PaymentMethod=?, TaxAmount=?, SyncPending=0, RestaurantSyncPending=1 WHERE Id=?",
            delivery, discount, if (pay != PaymentMethod.NONE) total else 0.0, pay.raw, tax, id)
        // Lines are replaced as a whole, in the same column layout saveOrder uses.
        exec("DELETE FROM OrderItems WHERE OrderId=?", id)
        for (item in newItems) {
            exec("INSERT INTO OrderItems (OrderId, MenuItemId, Name, UnitPrice, Quantity, Notes, Options, OptionsCharge, VatExempt, VatMode, VatRate) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                id, item.menuItemId, item.name, item.unitPrice, item.quantity, item.notes,
                item.options.joinToString(","), item.optionsCharge, b(item.vatExempt), item.vatMode, item.customVatRate)
        }
    }

    fun deleteOrder(id: Int) {
        // An empty list makes every OrderStock entry a negative delta. Tracked items get their
        // units back and negative 'sale' moves are logged before the rows are removed.
        countStock(id, emptyList())
        exec("DELETE FROM OrderStock WHERE OrderId=?", id)
        exec("DELETE FROM OrderItems WHERE OrderId=?", id)
        exec("DELETE FROM Orders WHERE Id=?", id)
    }

    fun getPendingSyncOrders(): List<Order> {
        // Loads orders with SyncPending=1 in full, oldest id first. An id deleted between the two
        // reads gives null and is dropped by mapNotNull.
        val ids = queryList("SELECT Id FROM Orders WHERE SyncPending=1 ORDER BY Id", emptyArray()) { it.getInt(0) }
        return ids.mapNotNull { getFullOrder(it) }
    }
    /**
     * Cleared one order at a time after upload. saveOrder and markForResync set the flag again.
     */
    fun markOrderSynced(id: Int) = exec("UPDATE Orders SET SyncPending=0 WHERE Id=?", id)

    // Orders awaiting upload to the restaurant backend. Orders taken by the
    // 'Online' clerk are marked done first and never queued.
    fun getPendingRestaurantSyncOrders(): List<Order> {
        // This write runs on every call, before the select. It clears the flag for orders whose
        // ClerkName is exactly 'Online'.
        exec("UPDATE Orders SET RestaurantSyncPending=0 WHERE RestaurantSyncPending=1 AND ClerkName='Online'")
        val ids = queryList(
            "SELECT Id FROM Orders WHERE RestaurantSyncPending=1 ORDER BY Id",
            emptyArray()) { it.getInt(0) }
        return ids.mapNotNull { getFullOrder(it) }
    }
    fun markOrderRestaurantSynced(id: Int) =
        exec("UPDATE Orders SET RestaurantSyncPending=0 WHERE Id=?", id)

    // ── Orders query ────────────────────────────────────────────────────────
    private val computedTotal =
        "CASE WHEN AmountPaid > 0 THEN AmountPaid ELSE " +
        "(SELECT COALESCE(SUM((OI.UnitPrice + COALESCE(OI.OptionsCharge,0)) * OI.Quantity), 0) " +
        "FROM OrderItems OI WHERE OI.OrderId = Orders.Id) + COALESCE(DeliveryCharge,0) - COALESCE(DiscountAmount,0) END"

    /**
     * Column indexes follow the SELECT lists in getOrdersByDate and getTodayDeliveryOrders, where
     * GlobalNumber is at 11 and DeliveryAddress at 12, so all three must change together. total
     * comes from computedTotal: AmountPaid when it is above 0, else the lines plus delivery minus
     * discount. One line at 5.00 plus 0.50 options, quantity 2, with delivery 2.50 and no
     * discount, gives 13.50.
     */
    private fun summary(c: Cursor) = OrderSummary(
        id = c.getInt(0), dailyNumber = c.getInt(1), globalNumber = c.getInt(11),
        createdAt = parse(c.getString(2)),
        orderType = OrderType.of(c.getInt(3)),
        tableNumber = c.getString(4) ?: "", customerName = c.getString(5) ?: "",
        clerkName = c.getString(6) ?: "", total = c.getDouble(7),
        paymentMethod = PaymentMethod.of(c.getInt(8)), status = OrderStatus.of(c.getInt(9)),
        driverName = c.getString(10) ?: "",
        deliveryAddress = c.getString(12) ?: "")

    /**
     * Matches CreatedAt by its date prefix, covers every status, and lists the highest
     * GlobalNumber first.
     */
    fun getOrdersByDate(date: Date): List<OrderSummary> {
        val list = mutableListOf<OrderSummary>()
        query(
            "SELECT Id, DailyNumber, CreatedAt, OrderType, TableNumber, CustomerName, ClerkName, $computedTotal, " +
            "PaymentMethod, Status, DriverName, GlobalNumber, DeliveryAddress " +
            "FROM Orders WHERE CreatedAt LIKE ? ORDER BY GlobalNumber DESC",
            arrayOf(isoDate(date) + "%")) { list.add(summary(it)) }
        return list
    }

    // today's delivery orders, oldest first
    fun getTodayDeliveryOrders(): List<OrderSummary> {
        val list = mutableListOf<OrderSummary>()
        // Only OrderType 2 and today's date from the clock, lowest GlobalNumber first.
        query(
            "SELECT Id, DailyNumber, CreatedAt, OrderType, TableNumber, CustomerName, ClerkName, $computedTotal, " +
            "PaymentMethod, Status, DriverName, GlobalNumber, DeliveryAddress " +
            "FROM Orders WHERE OrderType=2 AND CreatedAt LIKE ? ORDER BY GlobalNumber ASC",
            arrayOf(isoDate(Date()) + "%")) { list.add(summary(it)) }
        return list
    }

    // Most recent unpaid order on a table, if any
    fun getOpenOrderForTable(table: String): Order? {
        // Finds the latest Status 0 order for this table name. ISO timestamps sort by time when
        // compared as text. queryInt gives 0 when there is none, which becomes null below.
        val id = queryInt("SELECT Id FROM Orders WHERE TableNumber=? AND Status=0 ORDER BY CreatedAt DESC LIMIT 1", table)
        return if (id > 0) getFullOrder(id) else null
    }

    fun getFullOrder(id: Int): Order? {
        // OrderMapper reads these columns by position, so the SELECT order must not change. The
        // VAT flags are not stored on the order and are set from the settings below.
        val order = queryList(
            "SELECT Id, DailyNumber, CreatedAt, CompletedAt, OrderType, TableNumber, CustomerId, CustomerName, CustomerPhone," +
            " DeliveryAddress, DeliveryCharge, ClerkName, TaxRate, DiscountAmount, AmountPaid, PaymentMethod, Status, DriverId, DriverName," +
            " KitchenNote, GlobalNumber FROM Orders WHERE Id=?",
            arrayOf(id), OrderMapper).firstOrNull() ?: return null
        // apply the current VAT settings to the loaded order
        val s = getSettings(); order.vatEnabled = s.vatEnabled; order.vatInclusive = s.vatInclusive
        // OrderItemMapper reads these columns by position. Rows saved before VatMode and VatRate
        // existed read as '' and 0.
        val items = queryList("SELECT MenuItemId, Name, UnitPrice, Quantity, Notes, Options, OptionsCharge, VatExempt," +
            " COALESCE(VatMode,''), COALESCE(VatRate,0) FROM OrderItems WHERE OrderId=?",
            arrayOf(id), OrderItemMapper)
        order.items = items.toMutableList()
        return order
    }

    fun updateOrderDriver(orderId: Int, driver: Driver?) {
        // Passing null clears the driver. This and the single-field updates below leave both sync
        // flags as they are, while markForResync sets them.
        if (driver != null) exec("UPDATE Orders SET DriverId=?, DriverName=? WHERE Id=?", driver.id, driver.name, orderId)
        else exec("UPDATE Orders SET DriverId=NULL, DriverName='' WHERE Id=?", orderId)
    }

    fun updateOrderPaymentMethod(orderId: Int, method: PaymentMethod) =
        exec("UPDATE Orders SET PaymentMethod=? WHERE Id=?", method.raw, orderId)

    fun updateOrderAmountPaid(orderId: Int, amount: Double) =
        exec("UPDATE Orders SET AmountPaid=? WHERE Id=?", amount, orderId)

    fun markForResync(orderId: Int) =
        exec("UPDATE Orders SET SyncPending=1, RestaurantSyncPending=1 WHERE Id=?", orderId)

    // ── Daily report (`currentOnly` = only orders not yet in a Z report) ────
    fun getDailySummary(date: Date, currentOnly: Boolean): DailySummary {
        // currentOnly appends a fixed condition string, never caller text.
        val cond = if (currentOnly) " AND ZReported=0" else ""
        val s = getSettings()
        // The Ref holders let the row reader add up totals across rows. After the query, their
        // element fields hold the sums.
        val orders = Ref.IntRef(); val sales = Ref.DoubleRef(); val tax = Ref.DoubleRef(); val del = Ref.IntRef(); val coll = Ref.IntRef()
        val cash = Ref.DoubleRef(); val card = Ref.DoubleRef(); val cashDel = Ref.DoubleRef(); val cashColl = Ref.DoubleRef(); val cashEat = Ref.DoubleRef()
        // Covers only Status 1 orders on the given day. NULL TaxAmount becomes -1 before the
        // reader sees it.
        query("SELECT OrderType, $computedTotal, PaymentMethod, TaxRate, DeliveryCharge, DiscountAmount, COALESCE(TaxAmount, -1)" +
              " FROM Orders WHERE CreatedAt LIKE ? AND Status=1$cond", arrayOf(isoDate(date) + "%"), DailySummary.Reader(orders, sales, s, tax, del, coll, cash, cashDel, cashColl, cashEat, card))
        // The constructor takes card before the cash splits, and the splits in the order eat-in,
        // collection, delivery. That differs from the Reader's argument order.
        return DailySummary(orders.element, sales.element, tax.element, del.element, coll.element, cash.element, card.element,
            cashEat.element, cashColl.element, cashDel.element)
    }

    fun getTopItems(date: Date, currentOnly: Boolean): List<ReportRow> {
        val list = mutableListOf<ReportRow>()
        val cond = if (currentOnly) " AND o.ZReported=0" else ""
        // Counts Status 1 orders plus Status 0 orders of OrderType 2, grouped by line name rather
        // than menu item. Revenue here is UnitPrice times Quantity, without OptionsCharge.
        query("""SELECT oi.Name, SUM(oi.Quantity), SUM(oi.UnitPrice * oi.Quantity) FROM OrderItems oi JOIN Orders o ON o.Id=oi.OrderId
            WHERE o.CreatedAt LIKE ? AND (o.Status=1 OR (o.Status=0 AND o.OrderType=2))$cond GROUP BY oi.Name ORDER BY SUM(oi.Quantity) DESC""",
            arrayOf(isoDate(date) + "%")) {
            // Rounded to pennies after summing: 12.3456 becomes 12.35.
            list.add(ReportRow(it.getString(0), it.getInt(1), round(it.getDouble(2) * 100) / 100))
        }
        return list
    }

    fun getDriverSummary(date: Date, currentOnly: Boolean): List<DriverSummaryRow> {
        val list = mutableListOf<DriverSummaryRow>()
        val cond = if (currentOnly) " AND ZReported=0" else ""
        // Takes OrderType 2 orders with a DriverName, of any status, one row per driver name. It
        // gives a count, AmountPaid summed separately for PaymentMethod 1 and 2, and for
        // PaymentMethod 0 the line total plus delivery minus discount.
        query("""SELECT DriverName, COUNT(*), SUM(CASE WHEN PaymentMethod=1 THEN AmountPaid ELSE 0 END),
            SUM(CASE WHEN PaymentMethod=2 THEN AmountPaid ELSE 0 END),
            SUM(CASE WHEN PaymentMethod=0 THEN (SELECT COALESCE(SUM((OI.UnitPrice + COALESCE(OI.OptionsCharge,0)) * OI.Quantity), 0)
                FROM OrderItems OI WHERE OI.OrderId = Orders.Id) + DeliveryCharge - DiscountAmount ELSE 0 END)
            FROM Orders WHERE OrderType=2 AND DriverName != '' AND CreatedAt LIKE ?$cond GROUP BY DriverName ORDER BY DriverName""",
            arrayOf(isoDate(date) + "%")) { c ->
            list.add(DriverSummaryRow(c.getString(0), c.getInt(1),
                round(c.getDouble(2) * 100) / 100, round(c.getDouble(3) * 100) / 100, round(c.getDouble(4) * 100) / 100))
        }
        return list
    }

    // number of cash drawer openings
    fun getCashDrawerCount(date: Date, currentOnly: Boolean): Int =
        queryInt("SELECT COUNT(*) FROM CashDrawerEvents WHERE OpenedAt LIKE ?" + (if (currentOnly) " AND ZReported=0" else ""), isoDate(date) + "%")

    // who opened the drawer and when
    fun getCashDrawerEvents(date: Date, currentOnly: Boolean): List<Pair<String, String>> =
        queryList("SELECT OpenedBy, OpenedAt FROM CashDrawerEvents WHERE OpenedAt LIKE ?" +
            (if (currentOnly) " AND ZReported=0" else "") + " ORDER BY Id", arrayOf(isoDate(date) + "%")) { c ->
            (c.getString(0) ?: "") to (c.getString(1) ?: "")
        }

    /**
     * The timestamp is local ISO, so the date-prefix filters above match it. ZReported defaults to
     * 0, so the event counts until the next markZReported.
     */
    fun logCashDrawerOpen(by: String) =
        exec("INSERT INTO CashDrawerEvents (OpenedAt, OpenedBy) VALUES (?,?)", iso(Date()), by)

    /**
     * quarter is 1-based: quarter 3 gives startMonth 6 and months 7, 8 and 9. ZReported is not
     * checked, so Z-reported orders are included.
     */
    fun getQuarterlySummary(quarter: Int, year: Int): QuarterlyReport {
        val s = getSettings()
        val startMonth = (quarter - 1) * 3
        val months = (startMonth + 1..startMonth + 3).map { month ->
            val orders = Ref.IntRef(); val gross = Ref.DoubleRef(); val tax = Ref.DoubleRef(); val cash = Ref.DoubleRef(); val card = Ref.DoubleRef()
            var zero = 0.0; var exempt = 0.0
            // Builds a LIKE prefix of four-digit year, dash and two-digit month. %% in the format
            // string produces the single literal % that ends the pattern.
            val like = "%04d-%02d%%".format(Locale.UK, year, month)
            // Covers Status 1 orders in the month. QuarterlyMonthRowReader adds each row into the
            // Ref holders, and NULL TaxAmount arrives as -1.
            query("SELECT $computedTotal, PaymentMethod, TaxRate, DeliveryCharge, DiscountAmount, COALESCE(TaxAmount, -1) FROM Orders WHERE CreatedAt LIKE ? AND Status=1",
                arrayOf(like), QuarterlyMonthRowReader(orders, gross, s, tax, cash, card))
            // zero-rated and exempt item sales for the month
            query("""SELECT oi.VatMode, COALESCE(SUM((oi.UnitPrice + COALESCE(oi.OptionsCharge,0)) * oi.Quantity), 0)
                     FROM OrderItems oi JOIN Orders o ON o.Id = oi.OrderId
                     WHERE o.CreatedAt LIKE ? AND o.Status=1 AND oi.VatMode IN ('zero','exempt') GROUP BY oi.VatMode""",
                arrayOf(like)) { c ->
                when (c.getString(0)) { "zero" -> zero += c.getDouble(1); "exempt" -> exempt += c.getDouble(1); else -> {} }
            }
            // Net is gross minus tax. The zero and exempt sums come from the line query above.
            MonthSummary(month, year, orders.element, gross.element, tax.element, gross.element - tax.element, cash.element, card.element, zero, exempt)
        }
        return QuarterlyReport(quarter, year, months)
    }

    // ── Tables ──────────────────────────────────────────────────────────────
    fun getTables(): List<PosTable> {
        val list = mutableListOf<PosTable>()
        // Sorted by grid row and then column, the order a grid fills.
        query("SELECT Id, Name, Status, Covers, GridRow, GridColumn FROM Tables ORDER BY GridRow, GridColumn",
            emptyArray()) {
            list.add(PosTable(it.getInt(0), it.getString(1), TableStatus.of(it.getInt(2)),
                it.getInt(3), it.getInt(4), it.getInt(5)))
        }
        return list
    }

    fun updateTableStatus(id: Int, status: TableStatus) =
        exec("UPDATE Tables SET Status=? WHERE Id=?", status.raw, id)

    /**
     * Id 0 inserts a new table. Otherwise every field of the existing row is overwritten.
     */
    fun saveTable(t: PosTable) {
        if (t.id == 0) exec("INSERT INTO Tables (Name, Status, Covers, GridRow, GridColumn) VALUES (?,?,?,?,?)",
            t.name, t.status.raw, t.covers, t.gridRow, t.gridColumn)
        else exec("UPDATE Tables SET Name=?, Status=?, Covers=?, GridRow=?, GridColumn=? WHERE Id=?",
            t.name, t.status.raw, t.covers, t.gridRow, t.gridColumn, t.id)
    }

    /**
     * Orders keep their TableNumber text; only the layout row is removed.
     */
    fun deleteTable(id: Int) = exec("DELETE FROM Tables WHERE Id=?", id)

    // ── Postcodes ───────────────────────────────────────────────────────────
    fun searchPostcodes(input: String): List<PostcodeEntry> {
        // Input containing any digit is treated as a postcode. Otherwise it is searched as a town
        // or street name.
        val q = input.trim().uppercase()
        return if (q.any { it.isDigit() }) {
            // Spaces are removed on both sides and the text is matched as a prefix, so input typed
            // with or without the inner space finds the same rows. UNION drops rows found in both
            // tables.
            val compact = input.trim().replace(" ", "").uppercase() + "%"
            queryList(
                """SELECT Street, Postcode, Town FROM Postcodes WHERE REPLACE(UPPER(Postcode),' ','') LIKE ?
            UNION SELECT Street, Postcode, Town FROM AddedPostcodes WHERE REPLACE(UPPER(Postcode),' ','') LIKE ? ORDER BY Street LIMIT 60""",
                arrayOf(compact, compact)) {
                PostcodeEntry(it.getString(0), it.getString(1), it.getString(2))
            }
        } else {
            // Name searches need at least 3 characters. Town must start with the text, while
            // street may contain it anywhere.
            if (q.length < 3) return emptyList()
            val start = q + "%"; val inner = "%$q%"
            queryList(
                """SELECT Street, Postcode, Town FROM Postcodes WHERE UPPER(Town) LIKE ? OR UPPER(Street) LIKE ?
                UNION SELECT Street, Postcode, Town FROM AddedPostcodes WHERE UPPER(Town) LIKE ? OR UPPER(Street) LIKE ?
                ORDER BY Town, Street, Postcode LIMIT 150""",
                arrayOf(start, inner, start, inner)) {
                PostcodeEntry(it.getString(0), it.getString(1), it.getString(2))
            }
        }
    }

    fun addPostcodeIfNew(street: String, postcode: String, town: String) {
        // The postcode is compacted only for the duplicate check; it is stored below as typed.
        val pc = postcode.replace(" ", "").uppercase()
        if (pc.isEmpty()) return
        if (street.isEmpty()) return
        // Counts matching pairs in both tables. The postcode is compared upper-cased without
        // spaces and the street upper-cased, so any existing pair stops the insert.
        val exists = queryInt(
            """SELECT (SELECT COUNT(*) FROM Postcodes WHERE REPLACE(UPPER(Postcode),' ','') = ? AND UPPER(Street) = UPPER(?))
            + (SELECT COUNT(*) FROM AddedPostcodes WHERE REPLACE(UPPER(Postcode),' ','') = ? AND UPPER(Street) = UPPER(?))""",
            pc, street, pc, street)
        if (exists == 0) exec("INSERT INTO AddedPostcodes (Street, Postcode, Town, CreatedAt) VALUES (?,?,?,?)",
            street, postcode, town, iso(Date()))
    }

    // ── Customers ───────────────────────────────────────────────────────────
    private fun customer(c: Cursor) = Customer(
        c.getInt(0), c.getString(1), c.getString(2), c.getString(3) ?: "", c.getString(4) ?: "",
        c.getString(5) ?: "", c.getString(6) ?: "", c.getString(7) ?: "", parse(c.getString(8) ?: ""))

    fun searchCustomers(q: String): List<Customer> {
        val compact = q.replace(" ", "")
        return queryList(
            """SELECT Id,Name,Phone,Postcode,HouseNumber,Street,Town,Notes,CreatedAt FROM Customers
        WHERE Name LIKE ? OR Phone LIKE ? OR REPLACE(Phone,' ','') LIKE ? OR REPLACE(UPPER(Postcode),' ','') LIKE UPPER(?) ORDER BY Name LIMIT 50""",
            arrayOf("%$q%", "%$q%", "%$compact%", "%$compact%")) { customer(it) }
    }

    // upsert INCLUDING tombstones: a deleted:true entry erases the customer locally
    fun applyServerCustomers(list: List<JSONObject>) {
        // All entries are applied in one transaction, so a failure partway leaves the table as it
        // was before the call.
        if (list.isEmpty()) return
        db.beginTransaction()
        try { for (m in list) {
            // Entries without a positive id are skipped.
            val sid = m.optInt("id"); if (sid <= 0) continue
            // A tombstone removes only a row already linked by this OnlineId. An unlinked copy is
            // left alone.
            if (m.optBoolean("deleted")) { exec("DELETE FROM Customers WHERE OnlineId=?", sid); continue }
            val phone = m.jsonString("phone"); val postcode = m.jsonString("postcode")
            // no row with this OnlineId → adopt an unlinked row matched by phone, then by name+postcode
            var local = queryInt("SELECT Id FROM Customers WHERE OnlineId=? LIMIT 1", sid)
            // Spaces and dashes are stripped from the stored phone only. The incoming phone is
            // compared after trimming, exactly as sent.
            if (local == 0 && phone.isNotEmpty()) local = queryInt("SELECT Id FROM Customers WHERE OnlineId=0 AND REPLACE(REPLACE(Phone,' ',''),'-','')=? LIMIT 1", phone)
            // Compares the name case-insensitively and the postcode upper-cased without spaces on
            // both sides.
            if (local == 0 && postcode.isNotEmpty()) local = queryInt("SELECT Id FROM Customers WHERE OnlineId=0 AND LOWER(Name)=LOWER(?) AND REPLACE(UPPER(Postcode),' ','')=? LIMIT 1", m.jsonString("name"), postcode.replace(" ", "").uppercase())
            // A matched row is overwritten with the server fields and linked by OnlineId, keeping
            // its CreatedAt. With no match, a new row is inserted with CreatedAt set to now.
            if (local > 0) exec("UPDATE Customers SET Name=?,Phone=?,Postcode=?,HouseNumber=?,Street=?,Town=?,Notes=?,OnlineId=? WHERE Id=?",
                m.jsonString("name"), phone, postcode, m.jsonString("house_number"), m.jsonString("street"), m.jsonString("town"), m.jsonString("notes"), sid, local)
            else exec("INSERT INTO Customers (Name,Phone,Postcode,HouseNumber,Street,Town,Notes,CreatedAt,OnlineId) VALUES (?,?,?,?,?,?,?,?,?)",
                m.jsonString("name"), phone, postcode, m.jsonString("house_number"), m.jsonString("street"), m.jsonString("town"), m.jsonString("notes"), iso(Date()), sid)
        }; db.setTransactionSuccessful() } finally { db.endTransaction() }
    }

    fun getCustomer(id: Int): Customer? =
        queryList("SELECT Id,Name,Phone,Postcode,HouseNumber,Street,Town,Notes,CreatedAt FROM Customers WHERE Id=?",
            arrayOf(id)) { customer(it) }.firstOrNull()

    /**
     * An insert returns a copy carrying the new id. An update returns the argument unchanged and
     * leaves CreatedAt and OnlineId as stored.
     */
    fun saveCustomer(c: Customer): Customer {
        if (c.id == 0) {
            exec("INSERT INTO Customers (Name,Phone,Postcode,HouseNumber,Street,Town,Notes,CreatedAt) VALUES (?,?,?,?,?,?,?,?)",
                c.name, c.phone, c.postcode, c.houseNumber, c.street, c.town, c.notes, iso(c.createdAt))
            return c.copy(id = lastId())
        } else {
            exec("UPDATE Customers SET Name=?,Phone=?,Postcode=?,HouseNumber=?,Street=?,Town=?,Notes=? WHERE Id=?",
                c.name, c.phone, c.postcode, c.houseNumber, c.street, c.town, c.notes, c.id)
            return c
        }
    }

    // ── Staff ───────────────────────────────────────────────────────────────
    private val staffCols = "Id,Name,Pin,IsAdmin,CanAccessReports,CanPrintZReport,CanDeleteOrders,CanAccessSettings,CanApplyDiscount,CanEditOrders"
    /**
     * Column indexes follow staffCols. Every permission is read as true only when the stored value
     * is exactly 1.
     */
    private fun staff(c: Cursor) = Staff(
        c.getInt(0), c.getString(1), c.getString(2) ?: "", c.getInt(3) == 1, c.getInt(4) == 1,
        c.getInt(5) == 1, c.getInt(6) == 1, c.getInt(7) == 1, c.getInt(8) == 1, c.getInt(9) == 1)

    fun getStaff(): List<Staff> =
        queryList("SELECT $staffCols FROM Staff ORDER BY Name", emptyArray()) { staff(it) }

    /**
     * Returns the first row whose Pin equals the text exactly, or null.
     */
    fun findStaffByPin(pin: String): Staff? =
        queryList("SELECT $staffCols FROM Staff WHERE Pin=? LIMIT 1", arrayOf(pin)) { staff(it) }.firstOrNull()

    /**
     * Id 0 inserts. Otherwise every column except Id is overwritten.
     */
    fun saveStaff(s: Staff) {
        if (s.id == 0) exec(
            "INSERT INTO Staff (Name,Pin,IsAdmin,CanAccessReports,CanPrintZReport,CanDeleteOrders,CanAccessSettings,CanApplyDiscount,CanEditOrders) VALUES (?,?,?,?,?,?,?,?,?)",
            s.name, s.pin, b(s.isAdmin), b(s.canAccessReports), b(s.canPrintZReport),
            b(s.canDeleteOrders), b(s.canAccessSettings), b(s.canApplyDiscount), b(s.canEditOrders))
        else exec(
            "UPDATE Staff SET Name=?,Pin=?,IsAdmin=?,CanAccessReports=?,CanPrintZReport=?,CanDeleteOrders=?,CanAccessSettings=?,CanApplyDiscount=?,CanEditOrders=? WHERE Id=?",
            s.name, s.pin, b(s.isAdmin), b(s.canAccessReports), b(s.canPrintZReport),
            b(s.canDeleteOrders), b(s.canAccessSettings), b(s.canApplyDiscount), b(s.canEditOrders), s.id)
    }

    fun deleteStaff(id: Int) = exec("DELETE FROM Staff WHERE Id=?", id)

    // ── Drivers ─────────────────────────────────────────────────────────────
    fun getDrivers(): List<Driver> {
        val list = mutableListOf<Driver>()
        query("SELECT Id, Name, Phone FROM Drivers ORDER BY Name", emptyArray()) {
            list.add(Driver(it.getInt(0), it.getString(1), it.getString(2) ?: ""))
        }
        return list
    }

    /**
     * Orders store DriverName as text, so renaming a driver here does not change past orders.
     */
    fun saveDriver(d: Driver) {
        if (d.id == 0) exec("INSERT INTO Drivers (Name, Phone) VALUES (?,?)", d.name, d.phone)
        else exec("UPDATE Drivers SET Name=?, Phone=? WHERE Id=?", d.name, d.phone, d.id)
    }

    fun deleteDriver(id: Int) = exec("DELETE FROM Drivers WHERE Id=?", id)

    // ── Delivery Areas (longest prefix match) ───────────────────────────────
    fun getDeliveryAreas(): List<DeliveryArea> {
        val list = mutableListOf<DeliveryArea>()
        query("SELECT Id, Name, PostcodePrefix, Charge FROM DeliveryAreas ORDER BY Name", emptyArray()) {
            list.add(DeliveryArea(it.getInt(0), it.getString(1), it.getString(2), it.getDouble(3)))
        }
        return list
    }

    /**
     * The longest matching prefix wins: with prefixes AB and ABC, a postcode starting ABC uses the
     * ABC charge. The input is upper-cased but keeps its spaces, and prefixes are compared as
     * stored. Returns null when nothing matches.
     */
    fun deliveryChargeForPostcode(postcode: String): Double? {
        val pc = postcode.uppercase()
        return queryList("SELECT PostcodePrefix, Charge FROM DeliveryAreas ORDER BY LENGTH(PostcodePrefix) DESC",
            emptyArray()) { it.getString(0) to it.getDouble(1) }
            .firstOrNull { pc.startsWith(it.first) }?.second
    }

    fun saveDeliveryArea(a: DeliveryArea) {
        if (a.id == 0) exec("INSERT INTO DeliveryAreas (Name, PostcodePrefix, Charge) VALUES (?,?,?)",
            a.name, a.postcodePrefix, a.charge)
        else exec("UPDATE DeliveryAreas SET Name=?, PostcodePrefix=?, Charge=? WHERE Id=?",
            a.name, a.postcodePrefix, a.charge, a.id)
    }

    fun deleteDeliveryArea(id: Int) = exec("DELETE FROM DeliveryAreas WHERE Id=?", id)

    // ── Option Sets (shared option folders) ─────────────────────────────────
    fun getOptionSets(): List<OptionSetFull> {
        // Returns sets by name, then loads each one's choices with a separate query per set.
        val sets = queryList(
            "SELECT Id, Name, Color, IsAvailable FROM OptionSets ORDER BY Name", emptyArray(), OptionSetRow)
        for (s in sets) s.items = queryList(
            "SELECT Id, Name, ExtraCharge FROM OptionSetItems WHERE OptionSetId=? ORDER BY SortOrder, Id",
            arrayOf(s.id), OptionItemMapper(s))
        return sets
    }

    /**
     * Stamps LastLocalEditAt so applyServerMenu leaves the set alone, and returns the row id for
     * either case.
     */
    fun saveOptionSet(id: Int, name: String, color: String, isAvailable: Boolean): Int {
        val outId = if (id == 0) {
            exec("INSERT INTO OptionSets (Name, Color, IsAvailable, LastLocalEditAt) VALUES (?,?,?,?)", name, color, b(isAvailable), now)
            lastId()
        } else {
            exec("UPDATE OptionSets SET Name=?, Color=?, IsAvailable=?, LastLocalEditAt=? WHERE Id=?", name, color, b(isAvailable), now, id)
            id
        }
        menuEdited(); return outId
    }

    fun deleteOptionSet(id: Int) {
        // Tombstones a known OnlineId, then removes choices, item links and finally the set
        // itself.
        val online = queryInt("SELECT OnlineId FROM OptionSets WHERE Id = ?", id); if (online > 0) exec("INSERT OR IGNORE INTO DeletedOnlineIds (TableName, OnlineId) VALUES ('OptionSets', ?)", online)
        exec("DELETE FROM OptionSetItems WHERE OptionSetId=?", id)
        exec("DELETE FROM MenuItemOptionSets WHERE OptionSetId=?", id)
        exec("DELETE FROM OptionSets WHERE Id=?", id)
        menuEdited()
    }

    /**
     * Choices have no LastLocalEditAt of their own, so the parent set is stamped instead. That
     * keeps applyServerMenu from replacing this set's choices.
     */
    fun saveOptionSetItem(id: Int, setId: Int, name: String, extraCharge: Double, sortOrder: Int) {
        if (id == 0) exec("INSERT INTO OptionSetItems (OptionSetId,Name,ExtraCharge,SortOrder) VALUES (?,?,?,?)", setId, name, extraCharge, sortOrder)
        else exec("UPDATE OptionSetItems SET Name=?, ExtraCharge=?, SortOrder=? WHERE Id=?", name, extraCharge, sortOrder, id)
        exec("UPDATE OptionSets SET LastLocalEditAt=? WHERE Id=?", now, setId)
        menuEdited()
    }

    fun deleteOptionSetItem(id: Int) {
        // The stamp has to come before the delete, because the subquery finds the set through the
        // row being deleted.
        exec("UPDATE OptionSets SET LastLocalEditAt=? WHERE Id=(SELECT OptionSetId FROM OptionSetItems WHERE Id=?)", now, id)
        exec("DELETE FROM OptionSetItems WHERE Id=?", id)
        menuEdited()
    }

    fun getMenuItemOptionSetIds(menuItemId: Int): List<Int> =
        queryList("SELECT OptionSetId FROM MenuItemOptionSets WHERE MenuItemId=?", arrayOf(menuItemId)) { it.getInt(0) }

    /**
     * Replaces all links for the item, with OR IGNORE dropping repeated set ids. The item is
     * stamped rather than the sets, and that stamp is what applyServerMenu checks before changing
     * an item's links.
     */
    fun setMenuItemOptionSets(menuItemId: Int, setIds: List<Int>) {
        exec("DELETE FROM MenuItemOptionSets WHERE MenuItemId=?", menuItemId)
        for (sid in setIds) exec("INSERT OR IGNORE INTO MenuItemOptionSets (MenuItemId, OptionSetId) VALUES (?,?)", menuItemId, sid)
        exec("UPDATE MenuItems SET LastLocalEditAt=? WHERE Id=?", now, menuItemId)
        menuEdited()
    }

    // MARK: - Menu sync

    fun hasUnsyncedMenuEntries(): Boolean =
        queryInt("""SELECT (SELECT COUNT(*) FROM Categories WHERE OnlineId = 0) + (SELECT COUNT(*) FROM MenuItems WHERE OnlineId = 0)
        + (SELECT COUNT(*) FROM OptionSets WHERE OnlineId = 0) + (SELECT COUNT(*) FROM DeletedOnlineIds)""") > 0

    /** full local menu as a snapshot request body; local rows are keyed c<id>, i<id> and s<id> */
    fun menuSnapshotBody(): Map<String, Any?> {
        // Every row is keyed by its local id. id holds the OnlineId, which is 0 for rows the
        // server has not seen, and applyMenuOnlineIds later reads the returned ids by these keys.
        val categories = queryList(
            "SELECT Id, OnlineId, Name, Color, SortOrder FROM Categories ORDER BY RowGroup, SortOrder, Id",
            emptyArray()) { c -> mapOf("key" to "c${c.getInt(0)}", "id" to c.getInt(1), "name" to c.getString(2), "color" to c.getString(3), "sort" to c.getInt(4)) }
        // catkey points an item at its category's key rather than an OnlineId, so a new category
        // and its items can go in the same snapshot. A NULL VatMode is sent as 'standard'.
        val items = queryList(
            "SELECT Id, OnlineId, Name, Price, CategoryId, Color, IsAvailable, SortOrder, COALESCE(VatMode,'standard'), COALESCE(VatRate,0), TrackStock FROM MenuItems ORDER BY CategoryId, SortOrder, Id",
            emptyArray()) { c -> mapOf("key" to "i${c.getInt(0)}", "id" to c.getInt(1), "name" to c.getString(2), "price" to c.getDouble(3), "catkey" to "c${c.getInt(4)}", "color" to c.getString(5), "available" to (c.getInt(6) == 1), "sort" to c.getInt(7), "vat_mode" to c.getString(8), "vat_rate" to c.getDouble(9), "track_stock" to (c.getInt(10) == 1)) }
        // Sets are read into positional lists and reshaped below together with their choices and
        // links.
        val sets = queryList(
            "SELECT Id, OnlineId, Name, Color, IsAvailable FROM OptionSets ORDER BY Name, Id",
            emptyArray()) { c -> listOf<Any?>(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4) == 1) }
        val setsOut = sets.map { s ->
            val setId = s[0] as Int
            val choices = queryList(
                "SELECT Name, ExtraCharge FROM OptionSetItems WHERE OptionSetId=? ORDER BY SortOrder, Id",
                arrayOf(setId)) { c -> mapOf<String, Any?>("name" to c.getString(0), "price" to c.getDouble(1)) }
            // item_keys lists the keys of the linked items, in the same i<id> form as the items
            // section.
            val itemKeys = queryList(
                "SELECT MenuItemId FROM MenuItemOptionSets WHERE OptionSetId=?",
                arrayOf(setId)) { r -> "i${r.getInt(0)}" }
            mapOf("key" to "s$setId", "id" to s[1], "name" to s[2], "color" to s[3], "available" to s[4],
                "choices" to choices, "item_keys" to itemKeys)
        }
        return mapOf("action" to "snapshot", "categories" to categories, "items" to items, "option_sets" to setsOut)
    }

    /** stamp the server ids the snapshot response returned */
    fun applyMenuOnlineIds(ids: Map<String, Map<String, Int>>) {
        // Each section maps a key to a server id. Keys whose rest is not a number are skipped, and
        // the startsWith check rejects a bare numeric key that removePrefix left unchanged. For
        // example, 'i12' in items sets OnlineId on MenuItems row 12.
        for ((table, prefix, key) in listOf(Triple("Categories", "c", "categories"),
                                            Triple("MenuItems", "i", "items"),
                                            Triple("OptionSets", "s", "option_sets"))) {
            for ((k, sid) in ids[key].orEmpty()) {
                val localId = k.removePrefix(prefix).toIntOrNull() ?: continue
                if (k.startsWith(prefix)) exec("UPDATE $table SET OnlineId=? WHERE Id=?", sid, localId)
            }
        }
        // Every tombstone is cleared once the ids are stamped.
        exec("DELETE FROM DeletedOnlineIds")
    }

    /**
     * Maps server id to local id for linked rows only. The map is mutable so applyServerMenu can
     * add rows it inserts.
     */
    private fun onlineIdMap(table: String): MutableMap<Int, Int> =
        queryList("SELECT OnlineId, Id FROM $table WHERE OnlineId > 0", emptyArray()) { c -> c.getInt(0) to c.getInt(1) }.toMap(mutableMapOf())

    private fun findUntaggedIdByName(table: String, name: String): Int? {
        // Matches the first unlinked row whose name is equal after trimming, ignoring case.
        val id = queryInt("SELECT Id FROM $table WHERE OnlineId = 0 AND LOWER(TRIM(Name)) = LOWER(TRIM(?)) LIMIT 1", name)
        return if (id > 0) id else null
    }

    private fun isTombstoned(table: String, onlineId: Int): Boolean =
        queryInt("SELECT COUNT(*) FROM DeletedOnlineIds WHERE TableName=? AND OnlineId=?", table, onlineId) > 0

    /**
     * Relinks the local menu to a server menu by name. Every OnlineId is reset and every tombstone
     * cleared, then each server entry tags the first unlinked local row with the same name. A
     * tagged row leaves the unlinked pool, so two server items with one name go to two different
     * rows. No other fields change.
     */
    fun adoptServerMenuByName(m: ServerMenu) {
        exec("UPDATE Categories SET OnlineId = 0")
        exec("UPDATE MenuItems SET OnlineId = 0")
        exec("UPDATE OptionSets SET OnlineId = 0")
        exec("DELETE FROM DeletedOnlineIds")
        for (c in m.categories) findUntaggedIdByName("Categories", c.name)?.let { exec("UPDATE Categories SET OnlineId=? WHERE Id=?", c.id, it) }
        for (item in m.items) findUntaggedIdByName("MenuItems", item.name)?.let { exec("UPDATE MenuItems SET OnlineId=? WHERE Id=?", item.id, it) }
        for (s in m.sets) findUntaggedIdByName("OptionSets", s.name)?.let { exec("UPDATE OptionSets SET OnlineId=? WHERE Id=?", s.id, it) }
    }

    /**
     * Merges a server menu in one transaction, so a failure leaves the menu as it was. With since
     * null nothing counts as edited here. Otherwise rows whose LastLocalEditAt is at or after
     * since keep their local values and are not deleted.
     */
    fun applyServerMenu(m: ServerMenu, since: Int?) {
        db.beginTransaction()
        try {
            // categories: upsert by OnlineId, then delete rows the server no longer has
            val catByOid = onlineIdMap("Categories")
            for (c in m.categories) {
                // Entries deleted here but not yet sent are not recreated.
                if (isTombstoned("Categories", c.id)) continue
                val local = catByOid[c.id]
                if (local != null) {
                    // RowGroup is local only and never overwritten.
                    if (!editedHere(since, "Categories", local)) exec("UPDATE Categories SET Name=?, Color=?, SortOrder=? WHERE Id=?", c.name, c.color, c.sortOrder, local)
                } else {
                    exec("INSERT INTO Categories (Name, Color, SortOrder, OnlineId) VALUES (?,?,?,?)", c.name, c.color, c.sortOrder, c.id)
                    // Recording the new id lets items below find their category in the same pass,
                    // and keeps the new row out of the deletion sweep.
                    catByOid[c.id] = lastId()
                }
            }
            val serverCatOnlineIds = m.categories.map { it.id }.toSet()
            // Linked categories the server no longer lists are deleted unless edited here.
            // Unlinked rows, with OnlineId 0, are never in the map, so new local categories
            // survive.
            for ((oid, localId) in catByOid)
                if (oid !in serverCatOnlineIds && !editedHere(since, "Categories", localId))
                    exec("DELETE FROM Categories WHERE Id=?", localId)

            // items: upsert by OnlineId. VAT fields only rewritten when the server sent them
            val itemByOid = onlineIdMap("MenuItems")
            for (item in m.items) {
                if (isTombstoned("MenuItems", item.id)) continue
                // An item whose server category has no local row gets CategoryId 0.
                val catLocal = catByOid[item.categoryId] ?: 0
                val local = itemByOid[item.id]
                if (local != null) {
                    if (!editedHere(since, "MenuItems", local)) {
                        exec("UPDATE MenuItems SET Name=?, Price=?, CategoryId=?, Color=?, IsAvailable=?, SortOrder=? WHERE Id=?",
                            item.name, item.price, catLocal, item.color, b(item.available), item.sortOrder, local)
                        // VAT mode, rate, the exempt flag and TrackStock are rewritten only when
                        // the server sent a vatMode. StockQty is not written for existing items
                        // here.
                        item.vatMode?.let { mode -> exec("UPDATE MenuItems SET VatMode=?, VatRate=?, VatExempt=?, TrackStock=? WHERE Id=?", mode, item.vatRate, b(mode == "zero" || mode == "exempt"), b(item.trackStock), local) }
                    }
                } else {
                    // A new item without a server vatMode is stored as 'standard'. Its stock
                    // quantity and tracking come from the server.
                    val mode0 = item.vatMode ?: "standard"
                    exec("INSERT INTO MenuItems (Name, Price, CategoryId, Color, IsAvailable, SortOrder, OnlineId, VatMode, VatRate, VatExempt, TrackStock, StockQty) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                        item.name, item.price, catLocal, item.color, b(item.available), item.sortOrder, item.id,
                        mode0, item.vatRate, b(mode0 == "zero" || mode0 == "exempt"), b(item.trackStock), item.stockQty)
                    itemByOid[item.id] = lastId()
                }
            }
            val serverItemOnlineIds = m.items.map { it.id }.toSet()
            for ((oid, localId) in itemByOid)
                // Deletes linked items the server no longer lists, and their links, unless edited
                // here.
                if (oid !in serverItemOnlineIds && !editedHere(since, "MenuItems", localId)) {
                    exec("DELETE FROM MenuItemOptionSets WHERE MenuItemId=?", localId)
                    exec("DELETE FROM MenuItems WHERE Id=?", localId)
                }

            // option sets: upsert by OnlineId. choices replaced wholesale; attachments follow
            // the server except on items edited locally
            val setByOid = onlineIdMap("OptionSets")
            for (s in m.sets) {
                if (isTombstoned("OptionSets", s.id)) continue
                val local: Int
                val existingLocal = setByOid[s.id]
                if (existingLocal != null) {
                    // A locally edited set is skipped entirely, so its name, choices and links
                    // stay as they are.
                    if (editedHere(since, "OptionSets", existingLocal)) continue
                    exec("UPDATE OptionSets SET Name=?, Color=?, IsAvailable=? WHERE Id=?", s.name, s.color, b(s.available), existingLocal)
                    local = existingLocal
                } else {
                    exec("INSERT INTO OptionSets (Name, Color, IsAvailable, OnlineId) VALUES (?,?,?,?)", s.name, s.color, b(s.available), s.id)
                    local = lastId(); setByOid[s.id] = local
                }
                // Choices are replaced as a whole, and their SortOrder becomes their position in
                // the server list.
                exec("DELETE FROM OptionSetItems WHERE OptionSetId=?", local)
                s.choices.forEachIndexed { i, c -> exec("INSERT INTO OptionSetItems (OptionSetId, Name, ExtraCharge, SortOrder) VALUES (?,?,?,?)", local, c.name, c.extraCharge, i) }
                // drop this set's attachments, then re-attach the server's items;
                // items edited locally keep their attachments untouched
                val knownItems = queryList("SELECT MenuItemId FROM MenuItemOptionSets WHERE OptionSetId=?",
                    arrayOf(local)) { it.getInt(0) }
                // Drops this set's links except those on items edited here.
                for (mi in knownItems)
                    if (!editedHere(since, "MenuItems", mi))
                        exec("DELETE FROM MenuItemOptionSets WHERE OptionSetId=? AND MenuItemId=?", local, mi)
                // Re-attaches the server's items that exist locally, leaving items edited here
                // untouched. OR IGNORE absorbs links that were kept above.
                for (onlineItemId in s.itemIds)
                    itemByOid[onlineItemId]?.let {
                        if (!editedHere(since, "MenuItems", it))
                            exec("INSERT OR IGNORE INTO MenuItemOptionSets (MenuItemId, OptionSetId) VALUES (?,?)", it, local)
                    }
            }
            val serverSetOnlineIds = m.sets.map { it.id }.toSet()
            // Linked sets the server no longer lists are deleted, with their choices and links,
            // unless edited here.
            for ((oid, localId) in setByOid)
                if (oid !in serverSetOnlineIds && !editedHere(since, "OptionSets", localId)) {
                    exec("DELETE FROM OptionSetItems WHERE OptionSetId=?", localId)
                    exec("DELETE FROM MenuItemOptionSets WHERE OptionSetId=?", localId)
                    exec("DELETE FROM OptionSets WHERE Id=?", localId)
                }
            // Reached only when every step succeeded. Otherwise endTransaction rolls back the
            // whole merge.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ── helpers ─────────────────────────────────────────────────────────────
    private fun lastId(): Int = queryInt("SELECT last_insert_rowid()")
    /** coerce Booleans to 0/1 before binding */
    private fun args(a: Array<out Any?>): Array<Any?> = a.map { if (it is Boolean) if (it) 1 else 0 else it }.toTypedArray()
    /**
     * With no arguments the SQL runs as written. Otherwise Booleans become 0 or 1 and the values
     * are bound, nulls included.
     */
    fun exec(sql: String, vararg a: Any?) {
        if (a.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args(a))
    }
    /**
     * rawQuery takes only strings, so every value is bound as text and Booleans become "1" or "0".
     * A column with integer affinity converts such text before comparing, so Id=? bound with "5"
     * matches 5.
     */
    private fun bindArgs(a: Array<out Any?>): Array<String?> =
        a.map { if (it == null) null else if (it is Boolean) (if (it) "1" else "0") else it.toString() }.toTypedArray()
    /**
     * A null anywhere in the arguments switches to the factory path. That path binds nulls as NULL
     * and every other value as its toString text.
     */
    private fun cursor(sql: String, a: Array<out Any?>): Cursor {
        if (a.any { it == null }) {
            // rawQuery rejects null bind values, so bind through a cursor factory instead
            return db.rawQueryWithFactory({ _, driver, editTable, query ->
                a.forEachIndexed { i, v ->
                    if (v == null) query.bindNull(i + 1) else query.bindString(i + 1, v.toString())
                }
                SQLiteCursor(driver, editTable, query)
            }, sql, null, "")
        }
        // With no nulls, the plain rawQuery path binds the strings from bindArgs.
        return db.rawQuery(sql, bindArgs(a))
    }
    /**
     * use closes the cursor even if the row callback throws.
     */
    fun query(sql: String, a: Array<out Any?>, row: (Cursor) -> Unit) =
        cursor(sql, a).use { c -> while (c.moveToNext()) row(c) }
    /**
     * Maps every row in cursor order and closes the cursor before returning.
     */
    fun <T> queryList(sql: String, a: Array<out Any?>, map: (Cursor) -> T): List<T> =
        cursor(sql, a).use { c -> val r = mutableListOf<T>(); while (c.moveToNext()) r.add(map(c)); r }
    /**
     * Returns 0 when there is no row or the first column is NULL, and callers treat 0 as not
     * found. The value is read as a long and then truncated to Int.
     */
    fun queryInt(sql: String, vararg a: Any?): Int =
        cursor(sql, a).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0).toInt() else 0 }
    /**
     * Returns null when there is no row or the first column is NULL.
     */
    fun queryString(sql: String, vararg a: Any?): String? =
        cursor(sql, a).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null }
    /**
     * Turns a Boolean into 0 or 1 for columns that store flags.
     */
    private fun b(v: Boolean) = if (v) 1 else 0

    // a local edit at or after `since` wins over the server's copy
    private fun editedHere(since: Int?, table: String, localId: Int): Boolean =
        since != null && queryInt("SELECT LastLocalEditAt FROM $table WHERE Id = ?", localId) >= since

    /**
     * A missing key gives an empty string, and the value is trimmed of surrounding whitespace.
     */
    private fun JSONObject.jsonString(key: String): String =
        optString(key, "").trim()

    /**
     * Both callbacks are empty because initialize creates and migrates the schema itself on every
     * launch.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
