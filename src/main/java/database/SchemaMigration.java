/*
 * Holds an ordered catalogue of SQL schema steps, each paired with an integer version, plus a
 * helper that reports the highest version in that catalogue. getMigrations builds a fresh list on
 * every call: first the CREATE TABLE and CREATE INDEX statements for the base tables, then ALTER
 * TABLE additions, a four-step rebuild of Contacts, and later tables. The statements use SQLite
 * syntax such as COLLATE NOCASE and RENAME TO. getLatestVersion calls getMigrations and takes the
 * maximum version, so both methods read the same list and any entry appended there raises the
 * reported latest version automatically.
 */
package database;

import java.util.ArrayList;
import java.util.List;

/**
 * One schema step: a single SQL statement and the version number it is tagged with. Instances
 * carry no behaviour of their own; ordering and the version rules live in the list built by
 * getMigrations.
 */
public class SchemaMigration {
    /**
     * Exactly one SQL statement per instance; multi-step changes such as the Contacts rebuild are
     * split into several consecutive entries rather than joined in one string. Some strings end
     * with a semicolon and some do not.
     */
    public String sql;
    /**
     * The version tag, already evaluated at construction, so 1+5 is stored as 6. Within the list
     * these values rise strictly in list order but skip numbers, for example 6 is followed by 8.
     */
    public int version;

    /**
     * Stores both arguments exactly as given, with no check on the SQL text, a null string, or
     * whether the version is unique or larger than earlier ones; those rules are kept only by how
     * getMigrations lists its entries.
     */
    public SchemaMigration(String sql, int version){
        this.sql = sql;
        this.version = version;
    }

    /**
     * Creates a new ArrayList and new SchemaMigration objects on each call, so a caller that
     * changes the returned list or an entry's public fields does not affect later calls. Entries
     * are appended in ascending version order, from 6 up to 195. Later entries alter tables
     * created by earlier ones, so running them out of list order would fail on missing tables or
     * columns.
     */
    public static List<SchemaMigration> getMigrations() {
        // ArrayList keeps insertion order, which is the only place the required execution order is
        // recorded besides the version numbers themselves.
        List<SchemaMigration> list = new ArrayList<>();
        // Version 6, the lowest in the list. The composite primary key allows one row per ActionId
        // and ComponentId pair; a second insert of the same pair violates the key. Ordinal falls
        // back to 0 when omitted.
        list.add(new SchemaMigration("CREATE TABLE ActionComponents (ActionId INTEGER NOT NULL, ComponentId INTEGER NOT NULL, Ordinal INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (ActionId, ComponentId))", 1+5));
        // Version 8. In SQLite a column declared INTEGER PRIMARY KEY aliases the rowid, so
        // ActionId can be auto-assigned when an insert leaves it out. The COLLATE NOCASE text
        // columns compare and sort ignoring ASCII letter case.
        list.add(new SchemaMigration("CREATE TABLE Actions (ActionId INTEGER PRIMARY KEY NOT NULL, AllowanceGuid CHAR COLLATE NOCASE, ActionName CHAR COLLATE NOCASE NOT NULL, ReportDescription CHAR COLLATE NOCASE, InActive INTEGER NOT NULL, OnCharge INTEGER, Pricing BLOB, ApplyToAll INTEGER DEFAULT 0, DepartmentID INT)", 3+5));
        list.add(new SchemaMigration("CREATE TABLE AllowanceCosts (AllowanceCostGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, AllowanceGUID CHAR COLLATE NOCASE NOT NULL, AllowanceCostCode CHAR COLLATE NOCASE NOT NULL, Cost NUMERIC)", 4+5));
        // Version 11. The key is declared as a separate PRIMARY KEY clause rather than inline,
        // with the same effect for a single column. Because AllowanceGUID uses NOCASE, two values
        // that differ only in letter case count as the same key.
        list.add(new SchemaMigration("CREATE TABLE Allowances (AllowanceGUID CHAR COLLATE NOCASE NOT NULL, AllowanceName CHAR COLLATE NOCASE, InActive INTEGER NOT NULL, PRIMARY KEY (AllowanceGUID))", 6+5));
        // Version 13, the largest table definition here. Most NOT NULL flags carry DEFAULT 0, but
        // NumberOfVehicles and MadeByUserID are NOT NULL with no default, so any insert into
        // Appointments has to supply both or it fails.
        list.add(new SchemaMigration("CREATE TABLE Appointments (AppointmentGuid CHAR PRIMARY KEY NOT NULL COLLATE NOCASE, AppointmentStatusCode CHAR COLLATE NOCASE, BookingRef CHAR COLLATE NOCASE, GoodGUID CHAR COLLATE NOCASE, ProductID INTEGER, InspectorID INTEGER, BranchGUID CHAR COLLATE NOCASE, WorkshopID INTEGER, InspectorLogonName CHAR COLLATE NOCASE, CancelReasonID INTEGER, CallDate CHAR COLLATE NOCASE , AppointmentDateTime TEXT COLLATE NOCASE, DropOffTime TEXT COLLATE NOCASE, PickupTime TEXT COLLATE NOCASE, InspectionDuration INTEGER, TravelTimeAfter INTEGER, TravelTimeBefore INTEGER, MapRef CHAR COLLATE NOCASE, Comments CHAR COLLATE NOCASE, PrimaryContactGUID CHAR COLLATE NOCASE, LocationContactGUID CHAR COLLATE NOCASE, LeaseDescription CHAR COLLATE NOCASE, NumberOfVehicles INTEGER NOT NULL, ReportIsPrinted INTEGER NOT NULL DEFAULT 0, ReportPrintedOptionID INTEGER, ReportIsFaxed INTEGER NOT NULL DEFAULT 0, ReportIsEmailed INTEGER NOT NULL DEFAULT 0, ReportIsPosted INTEGER NOT NULL DEFAULT 0, ReportBranchPickup INTEGER NOT NULL DEFAULT 0, ReportServiceCentreID INTEGER, HasChanged INTEGER NOT NULL DEFAULT 0, MadeByUser CHAR COLLATE NOCASE, ActualStartTime TEXT COLLATE NOCASE, ActualInspectionDuration INTEGER, UnitCost NUMERIC, IsDirty INTEGER NOT NULL DEFAULT 0, CompanyGuid CHAR COLLATE NOCASE, InspectionLocation CHAR COLLATE NOCASE, IsRegistered INTEGER, IsRoadWorthy INTEGER, AppointmentTimeRequest INTEGER, TargetTime TEXT COLLATE NOCASE, AppointmentFollowup CHAR COLLATE NOCASE, DeliveryOptions CHAR COLLATE NOCASE, HighPriority INTEGER, BookingPriority INTEGER, CategoryID INTEGER, VehicleClassificationID INTEGER, PurposeOfInspectionID INTEGER, MadeByUserID INTEGER NOT NULL, Notes TEXT COLLATE NOCASE, PreviousInspectionGuid CHAR COLLATE NOCASE, XML1 BLOB, ExternalBookingRef CHAR COLLATE NOCASE, DisplayOptions TEXT COLLATE NOCASE)", 8+5));
        // Versions 14 to 18 index Appointments and depend on the table from version 13 already
        // existing. Dates here are TEXT, so the index orders AppointmentDateTime by string
        // comparison under the default binary collation, not NOCASE.
        list.add(new SchemaMigration("CREATE INDEX IX_Appointments_AppointmentDateTime ON Appointments (AppointmentDateTime)", 9+5));
        // A two-column index serves filters on AppointmentStatusCode alone or on both columns
        // together; a filter on InspectorLogonName alone cannot use its leftmost-prefix order.
        list.add(new SchemaMigration("CREATE INDEX IX_Appointments_AppointmentStatusCode_InspectorLogonName ON Appointments (AppointmentStatusCode, InspectorLogonName)", 10+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Appointments_BranchGUID ON Appointments (BranchGUID)", 11+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Appointments_GoodGUID ON Appointments (GoodGUID)", 12+5));
        // Indexes on IsDirty, repeated for many tables below, let lookups filtered by that flag
        // use an index instead of scanning the whole table.
        list.add(new SchemaMigration("CREATE INDEX IX_Appointments_IsDirty ON Appointments (IsDirty)", 13+5));
        // Version 20. Two spaces before NOT NULL are ignored by the SQL parser. AuctionDateTime is
        // TEXT NOT NULL, and the index at version 21 orders it as text.
        list.add(new SchemaMigration("CREATE TABLE Auction (AuctionID INTEGER PRIMARY KEY  NOT NULL, AuctionDateTime TEXT NOT NULL, AuctionDescription CHAR COLLATE NOCASE NOT NULL, BranchGUID CHAR COLLATE NOCASE, ExternalCode CHAR COLLATE NOCASE)", 15+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Auction_AuctionDateTime ON Auction (AuctionDateTime)", 16+5));
        list.add(new SchemaMigration("CREATE TABLE Branches (BranchGuid CHAR PRIMARY KEY NOT NULL COLLATE NOCASE, CompanyGUID CHAR COLLATE NOCASE, BranchName CHAR COLLATE NOCASE)", 17+5));
        // Version 24; the previous entry is 22 (17+5), so 23 has no entry. SMALLINT and INT are
        // both given integer affinity by SQLite; the declared size does not limit stored values.
        list.add(new SchemaMigration("CREATE TABLE BuyingList (BuyListID INTEGER PRIMARY KEY NOT NULL, WeekStart TEXT NOT NULL, BuyListType CHAR COLLATE NOCASE NOT NULL, VehicleCode CHAR COLLATE NOCASE, MakeID INTEGER NOT NULL, ModelID INTEGER, VariantID INTEGER, Requirement INTEGER, BranchGUID CHAR COLLATE NOCASE, Comment CHAR COLLATE NOCASE, InActive INTEGER NOT NULL, BodyTypeID INTEGER, NumDoorsID INTEGER, FuelMainID INTEGER, EngineSizeID INTEGER, VehicleDescription CHAR COLLATE NOCASE, YearFrom SMALLINT, YearTo SMALLINT, OdometerFrom INT, OdometerTo INT)", 19+5));
        list.add(new SchemaMigration("CREATE TABLE Colours (ColourId INTEGER NOT NULL, Name CHAR COLLATE NOCASE NOT NULL, Red INTEGER NOT NULL, Green INTEGER NOT NULL, Blue INTEGER NOT NULL, PDARed INTEGER NOT NULL, PDAGreen INTEGER NOT NULL, PDABlue INTEGER NOT NULL, ImageTypeId INTEGER, PRIMARY KEY (ColourId))", 20+5));
        list.add(new SchemaMigration("CREATE TABLE Comments (CommentID INTEGER NOT NULL, CommentTypeID INTEGER NOT NULL, Comment CHAR COLLATE NOCASE NOT NULL, InActive INTEGER NOT NULL, ExternalCode CHAR COLLATE NOCASE, PRIMARY KEY (CommentID))", 21+5));
        // Version 27. This entry and several later ones end with a semicolon inside the string,
        // while others, such as version 26 just above, do not.
        list.add(new SchemaMigration("CREATE INDEX IX_Comments_CommentTypeID ON Comments (CommentTypeID);", 22+5));
        // Version 28. SQLite gives the declared type NUMBER numeric affinity, so GroupId stores
        // numeric-looking text as a number. UseSpecificRefurb, CostFWT and ExcludeRefurbAllowance
        // are NOT NULL without defaults and must be supplied on insert.
        list.add(new SchemaMigration("CREATE TABLE Companies (CompanyGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, CompanyTypeID INTEGER, CompanyName CHAR COLLATE NOCASE, Address CHAR COLLATE NOCASE, PostalAddress CHAR COLLATE NOCASE, Phone CHAR COLLATE NOCASE, Fax CHAR COLLATE NOCASE, EmailAddress CHAR COLLATE NOCASE, CRMNumber CHAR COLLATE NOCASE, BranchGUID CHAR COLLATE NOCASE, InActive INTEGER NOT NULL, UseSpecificRefurb INTEGER NOT NULL, CostFWT INTEGER NOT NULL, ExcludeRefurbAllowance INTEGER NOT NULL, GroupId NUMBER, ProductIDs TEXT COLLATE NOCASE, ParentCompany INTEGER NOT NULL DEFAULT 0, ParentCompanyGUID TEXT COLLATE NOCASE);", 23+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Companies_CRMNumber ON Companies (CRMNumber);", 24+5));
        list.add(new SchemaMigration("CREATE TABLE ComponentCommentType (ComponentID INTEGER NOT NULL, CommentTypeID INTEGER NOT NULL, InActive INTEGER NOT NULL, PRIMARY KEY (ComponentID, CommentTypeID));", 26+5));
        list.add(new SchemaMigration("CREATE INDEX IX_ComponentCommentType_ComponentID ON ComponentCommentType (ComponentID);", 27+5));
        list.add(new SchemaMigration("CREATE TABLE ComponentPart (ComponentID INTEGER NOT NULL, PartID INTEGER NOT NULL, Ordinal INTEGER NOT NULL, InActive INTEGER NOT NULL, PRIMARY KEY (ComponentID, PartID));", 29+5));
        list.add(new SchemaMigration("CREATE INDEX IX_ComponentPart_ComponentID ON ComponentPart (ComponentID);", 30+5));
        list.add(new SchemaMigration("CREATE TABLE Components (ComponentID INTEGER NOT NULL, ReportName CHAR COLLATE NOCASE NOT NULL, InActive INTEGER NOT NULL, ExternalCode CHAR COLLATE NOCASE, DefaultXY CHAR COLLATE NOCASE, PRIMARY KEY (ComponentID));", 32+5));
        // Version 38, the first shape of Contacts. AppointmentGuid and MemberStatusId are NOT NULL
        // here; the rebuild at versions 154 to 157 replaces this table with one where both accept
        // NULL.
        list.add(new SchemaMigration("CREATE TABLE Contacts (ContactGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, AppointmentGuid CHAR COLLATE NOCASE NOT NULL, CompanyGUID CHAR COLLATE NOCASE, FullName CHAR COLLATE NOCASE, Address CHAR COLLATE NOCASE, City CHAR COLLATE NOCASE, PostalAddress CHAR COLLATE NOCASE, DayTimePhone CHAR COLLATE NOCASE, DaytimePhoneExt CHAR COLLATE NOCASE, AfterHoursPhone CHAR COLLATE NOCASE, Mobile CHAR COLLATE NOCASE, Fax CHAR COLLATE NOCASE, Work CHAR COLLATE NOCASE, Email CHAR COLLATE NOCASE, Number CHAR COLLATE NOCASE, MemberStatusId INTEGER NOT NULL, IsApprovedDebtor INTEGER NOT NULL, ContactTypeCode CHAR COLLATE NOCASE, Address2 CHAR COLLATE NOCASE, Address3 CHAR COLLATE NOCASE, Suburb CHAR COLLATE NOCASE, State CHAR COLLATE NOCASE, PostCode CHAR COLLATE NOCASE, IsDirty INTEGER NOT NULL DEFAULT 0, MemberStatusDescription CHAR COLLATE NOCASE, StateID INT);", 33+5));
        // Version 39. SQLite drops a table's indexes together with the table, so this index does
        // not carry over when Contacts is dropped and replaced at versions 156 and 157.
        list.add(new SchemaMigration("CREATE INDEX IX_Contacts_AppointmentGuid ON Contacts (AppointmentGuid);", 34+5));
        // Version 41. No primary key or unique constraint is declared, so the schema itself allows
        // several rows with the same SettingKey and UserName.
        list.add(new SchemaMigration("CREATE TABLE DBSettingsByName (SettingKey TEXT NOT NULL, SettingValue TEXT COLLATE NOCASE, UserName TEXT);", 36+5));
        // Version 42. A single NOT NULL column with no key; nothing in this class reads or writes
        // the table after creating it.
        list.add(new SchemaMigration("CREATE TABLE DBVersion (Version NUMBER NOT NULL);", 37+5));
        list.add(new SchemaMigration("CREATE TABLE Department (DepartmentID INTEGER NOT NULL, CRMNumber CHAR COLLATE NOCASE NOT NULL, Description CHAR COLLATE NOCASE NOT NULL, PRIMARY KEY (DepartmentID));", 38+5));
        // Version 44. Every column is NOT NULL and only IsDirty has a default, so inserts must
        // supply all of the others.
        list.add(new SchemaMigration("CREATE TABLE DeviceLog (DeviceLogGuid CHAR PRIMARY KEY  COLLATE NOCASE NOT NULL, DeviceId TEXT NOT NULL, LogonName TEXT NOT NULL, EntryDate TEXT NOT NULL, Type TEXT NOT NULL, Details TEXT NOT NULL, AppVersion TEXT NOT NULL, IsDirty INTEGER NOT NULL DEFAULT 0);", 39+5));
        list.add(new SchemaMigration("CREATE TABLE HelpPage (HelpPageKey TEXT PRIMARY KEY NOT NULL, HelpPageName TEXT NOT NULL, HelpPageURL TEXT COLLATE NOCASE, OfflineText TEXT NOT NULL);", 41+5));
        // Version 48, following 46; 47 is skipped. Each image-related column is a separate
        // nullable BLOB, so a row may hold some images and not others.
        list.add(new SchemaMigration("CREATE TABLE Images (ImageId INTEGER NOT NULL, Name CHAR COLLATE NOCASE NOT NULL, InActive INTEGER NOT NULL, IsDefault INTEGER NOT NULL, Binary BLOB, Map BLOB, InteriorImage BLOB, InteriorMap BLOB, DamageImage BLOB, DamageMap BLOB, UndercarriageImage BLOB, UndercarriageMap BLOB, BodyTypeID INTEGER, NumberOfDoorsID INTEGER, PRIMARY KEY (ImageId));", 43+5));
        // Version 49. Two spaces after InspectionImageGUID are ignored. Several flags default to
        // 0, but ImageCoordX, ImageCoordY, CreatedOn and CanEdit are NOT NULL with no default.
        list.add(new SchemaMigration("CREATE TABLE InspectionImages (InspectionImageGUID  CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, ImageId INTEGER NOT NULL, InspectionGUID CHAR COLLATE NOCASE NOT NULL, ImageTypeID INTEGER NOT NULL, RefNo INTEGER NOT NULL, ImageCoordX INTEGER NOT NULL, ImageCoordY INTEGER NOT NULL, CreatedOn TEXT NOT NULL, CanEdit INTEGER NOT NULL, IsDirty INTEGER NOT NULL DEFAULT 0, InspectionResultComponentId INTEGER, InspectionResultId INTEGER, CommentIds CHAR COLLATE NOCASE, IsExisting INTEGER NOT NULL DEFAULT 0, ToConfirm INTEGER NOT NULL DEFAULT 0, InspectionMediaGUID CHAR COLLATE NOCASE, ItemID INTEGER);", 44+5));
        list.add(new SchemaMigration("CREATE INDEX IX_InspectionImages_InspectionGUID ON InspectionImages (InspectionGUID);", 45+5));
        list.add(new SchemaMigration("CREATE INDEX IX_InspectionImages_IsDirty ON InspectionImages (IsDirty);", 46+5));
        list.add(new SchemaMigration("CREATE TABLE InspectionMedia (InspectionMediaGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, InspectionGUID CHAR COLLATE NOCASE, FullFileName CHAR COLLATE NOCASE NOT NULL, Caption CHAR COLLATE NOCASE NOT NULL, MediaType CHAR COLLATE NOCASE NOT NULL, IsDirty INTEGER NOT NULL DEFAULT 0, InspectionResultId INTEGER, Inactive INTEGER NOT NULL, ExcludeFromReport INTEGER NOT NULL, DisplayOnFirstPage INTEGER NOT NULL, CreatedOn TEXT COLLATE NOCASE, BytesIndexSentTo INT);", 48+5));
        list.add(new SchemaMigration("CREATE INDEX IX_InspectionMedia_InspectionGUID ON InspectionMedia (InspectionGUID);", 49+5));
        list.add(new SchemaMigration("CREATE INDEX IX_InspectionMedia_IsDirty ON InspectionMedia (IsDirty);", 50+5));
        // Version 57. CheckList is declared XML; by SQLite's affinity rules that name gets numeric
        // affinity, and text that does not look like a number is still stored as text. The indexes
        // on AppointmentGUID and IsDirty follow at 58 and 59.
        list.add(new SchemaMigration("CREATE TABLE Inspections (InspectionGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, AppointmentGUID CHAR COLLATE NOCASE NOT NULL, InspectionStart TEXT COLLATE NOCASE, InspectionEnd TEXT COLLATE NOCASE, InspectionStatus CHAR COLLATE NOCASE, PreviousInspectionGUID CHAR COLLATE NOCASE, IsCurrent INTEGER, InspectionRef INTEGER, InspectionRefrevision INTEGER NOT NULL, InspectionReleaseDate TEXT COLLATE NOCASE, ExportDate TEXT COLLATE NOCASE, VendorRef CHAR COLLATE NOCASE, DateReceived TEXT COLLATE NOCASE, HasBookInspection INTEGER NOT NULL, IsDirty INTEGER NOT NULL DEFAULT 0, PreviousComments TEXT COLLATE NOCASE, Signature BLOB, SignatureImage BLOB, Uneditable INTEGER NOT NULL, VehicleGuid CHAR COLLATE NOCASE, NoPEOLSignature INTEGER, Results BLOB, InspectionComments BLOB, ResendDate TEXT COLLATE NOCASE, Comments TEXT COLLATE NOCASE, VehicleFeatures BLOB, TreadDepths BLOB, InspectionForms BLOB, FormData BLOB, RefurbAllowances BLOB, Registration CHAR COLLATE NOCASE, MakeId INTEGER, ModelId INTEGER, VariantId INTEGER, YearId INTEGER, BodyTypeId INTEGER, VIN CHAR COLLATE NOCASE, VehicleDataCode CHAR COLLATE NOCASE, LoadNumber INTEGER, CompanyGuid CHAR COLLATE NOCASE, InspectorID INTEGER, IsRecheck INTEGER NOT NULL, ContractNumber CHAR COLLATE NOCASE, CompressionTest BLOB, RevisedBy CHAR COLLATE NOCASE, RevisedOn TEXT COLLATE NOCASE, Signature2 BLOB, ProductID INTEGER, SignaturePoints TEXT COLLATE NOCASE, AncillaryCosts BLOB, DynamicList BLOB, Discount INTEGER NOT NULL DEFAULT 0, IsPrimary INTEGER, CheckList XML);", 52+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Inspections_AppointmentGUID ON Inspections (AppointmentGUID);", 53+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Inspections_IsDirty ON Inspections (IsDirty);", 54+5));
        list.add(new SchemaMigration("CREATE TABLE ItemComponents (ItemID INTEGER NOT NULL, ComponentID INTEGER NOT NULL, PRIMARY KEY (ItemID, ComponentID));", 56+5));
        list.add(new SchemaMigration("CREATE TABLE Items (ItemID INTEGER NOT NULL, Ordinal INTEGER NOT NULL, HasAuxData INTEGER NOT NULL, AuxDataTypeCode CHAR COLLATE NOCASE, AuxCaption CHAR COLLATE NOCASE, AuxMandatory INTEGER NOT NULL, InActive INTEGER NOT NULL, ColourId INTEGER, ReportName TEXT NOT NULL, AuxDataConfig TEXT COLLATE NOCASE, IncludeOnReport INTEGER NOT NULL, ReportSection INTEGER NOT NULL, ReportGroup INTEGER, ReportTextTrue CHAR COLLATE NOCASE, ReportTextFalse CHAR COLLATE NOCASE, SectionResult INTEGER NOT NULL, ExcludeAuxFromReport INTEGER NOT NULL, CopyAux INTEGER NOT NULL, ExternalCode CHAR COLLATE NOCASE, LinkingCode TEXT COLLATE NOCASE, PRIMARY KEY (ItemID));", 58+5));
        // Version 64. FormData uses the same XML declaration as Inspections.CheckList. LoadNumber
        // is an INTEGER primary key given by a separate clause, which still aliases the rowid.
        list.add(new SchemaMigration("CREATE TABLE LoadNumbers (LoadNumber INTEGER NOT NULL, BranchGUID CHAR COLLATE NOCASE NOT NULL, CRMNumber CHAR COLLATE NOCASE, DepartmentID INTEGER, MakeID INTEGER, ModelID INTEGER, Registration CHAR COLLATE NOCASE, Type INTEGER, VendorRef CHAR COLLATE NOCASE, GovtDept INTEGER, ItemType INTEGER, SerialNo CHAR COLLATE NOCASE, AccountName CHAR COLLATE NOCASE, AccountNum CHAR COLLATE NOCASE, BodyType INTEGER, Colour INTEGER, InsuredName CHAR COLLATE NOCASE, ClaimNo CHAR COLLATE NOCASE, DateReceived TEXT COLLATE NOCASE, IsDirty INTEGER NOT NULL DEFAULT 0, IsUsed INTEGER NOT NULL, VehicleGuid CHAR COLLATE NOCASE, CustomerGuid CHAR COLLATE NOCASE, ReceivedById INTEGER, PreviousInspectionGuid CHAR COLLATE NOCASE, ContractNumber CHAR COLLATE NOCASE, ProductId INTEGER, FormData XML, VIN TEXT COLLATE NOCASE, VehicleDataCode TEXT COLLATE NOCASE, ManifestGUID TEXT COLLATE NOCASE, PRIMARY KEY (LoadNumber));", 59+5));
        list.add(new SchemaMigration("CREATE INDEX IX_LoadNumbers_IsDirty ON LoadNumbers (IsDirty);", 60+5));
        list.add(new SchemaMigration("CREATE INDEX IX_LOADNUMBERS_PREVIOUSINSPECTIONS ON LoadNumbers (PreviousInspectionGuid);", 61+5));
        list.add(new SchemaMigration("CREATE TABLE LookupValues (LookupID INTEGER NOT NULL, CategoryCode CHAR COLLATE NOCASE NOT NULL, LookupValue CHAR COLLATE NOCASE NOT NULL, LookupValue2 CHAR COLLATE NOCASE, Ordinal INTEGER NOT NULL, InActive INTEGER NOT NULL, ExternalCode CHAR COLLATE NOCASE, SubCategoryID INTEGER, RaiseDamage INTEGER, LookupValue3 TEXT COLLATE NOCASE, PRIMARY KEY (LookupID));", 62+5));
        // Version 68. A three-column index whose leading CategoryCode also serves the two narrower
        // CategoryCode indexes below for prefix lookups; each is still created separately.
        list.add(new SchemaMigration("CREATE INDEX IX_LookupValues_CategoryCode ON LookupValues (CategoryCode, Ordinal, LookupValue);", 63+5));
        list.add(new SchemaMigration("CREATE INDEX IX_LookupValues_CategoryCode_ExternalCode ON LookupValues (CategoryCode, ExternalCode);", 64+5));
        list.add(new SchemaMigration("CREATE INDEX IX_LookupValues_CategoryCode_LookupValue ON LookupValues (CategoryCode, LookupValue);", 65+5));
        // Version 71. Manifests is keyed by ManifestGUID declared TEXT without NOCASE, so unlike
        // most GUID keys here its comparisons are case-sensitive.
        list.add(new SchemaMigration("CREATE TABLE Manifests (ManifestGUID TEXT PRIMARY KEY NOT NULL, BranchGUID TEXT NOT NULL, ManifestDescription TEXT NOT NULL, ArrivalDate TEXT NOT NULL, NumberOfVehicles INTEGER NOT NULL, CloseOffInspectionGUID TEXT COLLATE NOCASE, Inactive INTEGER NOT NULL DEFAULT 0);", 66+5));
        list.add(new SchemaMigration("CREATE TABLE Notifications (NotificationGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, NotificationAppointmentGUID CHAR COLLATE NOCASE NOT NULL, NotificationDateCreated TEXT COLLATE NOCASE, NotificationType CHAR COLLATE NOCASE, NotificationStatus CHAR COLLATE NOCASE, NewDate TEXT COLLATE NOCASE, OriginalDate TEXT COLLATE NOCASE, IsDirty INTEGER NOT NULL DEFAULT 0);", 68+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Notifications_IsDirty ON Notifications (IsDirty);", 69+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Notifications_NotificationAppointmentGUID ON Notifications (NotificationAppointmentGUID);", 70+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Notifications_NotificationStatus ON Notifications (NotificationStatus);", 71+5));
        // Version 78. This is the last CREATE TABLE string in this stretch without a trailing
        // semicolon; statements between version 27 and here mostly end with one.
        list.add(new SchemaMigration("CREATE TABLE Parts (PartId INTEGER NOT NULL, PartDescription CHAR COLLATE NOCASE NOT NULL, PartNumber CHAR COLLATE NOCASE, Price NUMERIC NOT NULL, VehicleTypeId INTEGER NOT NULL, YearId INTEGER NOT NULL, DataSourceRef CHAR COLLATE NOCASE, InActive INTEGER NOT NULL, IsManual INTEGER, PRIMARY KEY (PartId))", 73+5));
        list.add(new SchemaMigration("CREATE TABLE Prices (PriceId INTEGER NOT NULL, ProductId INTEGER NOT NULL, BranchGUID CHAR COLLATE NOCASE, CustomerGUID CHAR COLLATE NOCASE, MemberStatusId INTEGER, EffectiveDate TEXT COLLATE NOCASE, Amount NUMERIC NOT NULL, RecheckAmount NUMERIC, Inactive INTEGER NOT NULL, PRIMARY KEY (PriceId));", 74+5));
        list.add(new SchemaMigration("CREATE TABLE Products (ProductID INTEGER NOT NULL, ProductCode CHAR COLLATE NOCASE NOT NULL, AlternativeProduct CHAR COLLATE NOCASE NOT NULL, ProductDescription CHAR COLLATE NOCASE NOT NULL, IsMobile INTEGER NOT NULL, TypeID INTEGER, FaxTemplateID INTEGER, EmailTemplateID INTEGER, AllVehicles INTEGER NOT NULL, AdministrationTime INTEGER NOT NULL, MaxYears INTEGER NOT NULL, AllowRechecks INTEGER NOT NULL, InActive INTEGER NOT NULL, ReportCode CHAR COLLATE NOCASE, AvailableToAllCustomers NUMBER NOT NULL DEFAULT 0, DisallowAdHoc INTEGER NOT NULL DEFAULT 0, MustFinish INTEGER NOT NULL DEFAULT 0, Ordinal INTEGER, AllowQuickComplete INTEGER NOT NULL DEFAULT 0, AvailableReports TEXT COLLATE NOCASE, PRIMARY KEY (ProductID));", 75+5));
        list.add(new SchemaMigration("CREATE TABLE Report (ReportCode TEXT PRIMARY KEY NOT NULL, ReportName TEXT NOT NULL, IsInactive INTEGER NOT NULL DEFAULT 0);", 76+5));
        list.add(new SchemaMigration("CREATE TABLE SectionItems (SectionItemID INTEGER NOT NULL, SectionID INTEGER NOT NULL, ItemID INTEGER NOT NULL, Ordinal INTEGER NOT NULL, InActive INTEGER NOT NULL, PRIMARY KEY (SectionItemID));", 78+5));
        list.add(new SchemaMigration("CREATE INDEX IX_SectionItems_ItemID_SectionID ON SectionItems (ItemID, SectionID);", 79+5));
        list.add(new SchemaMigration("CREATE INDEX IX_SectionItems_SectionID ON SectionItems (SectionID);", 80+5));
        list.add(new SchemaMigration("CREATE TABLE Sections (SectionID INTEGER NOT NULL, SectionName CHAR COLLATE NOCASE NOT NULL, ResultCodeID INTEGER, DoNotDefault INTEGER NOT NULL, DoNotDisplay INTEGER NOT NULL, InActive INTEGER NOT NULL, ReportText CHAR COLLATE NOCASE, PRIMARY KEY (SectionID));", 81+5));
        list.add(new SchemaMigration("CREATE TABLE SubComponents (ComponentID INTEGER NOT NULL, ParentComponentID INTEGER NOT NULL, PRIMARY KEY (ComponentID, ParentComponentID));", 82+5));
        list.add(new SchemaMigration("CREATE INDEX IX_SubComponents_ParentComponentID ON SubComponents (ParentComponentID);", 83+5));
        // Version 90. The table has no key, so nothing in the schema limits it to one row per
        // UserName.
        list.add(new SchemaMigration("CREATE TABLE SyncronisationDate (LastSyncDate TEXT NOT NULL, UserName CHAR);", 85+5));
        list.add(new SchemaMigration("CREATE TABLE SystemSettings (SystemSettingsID INTEGER NOT NULL, Application CHAR COLLATE NOCASE, Section CHAR COLLATE NOCASE NOT NULL, KeyField CHAR COLLATE NOCASE NOT NULL, Value TEXT COLLATE NOCASE, DisplayName TEXT COLLATE NOCASE, ScreenPrompt TEXT COLLATE NOCASE, PRIMARY KEY (SystemSettingsID));", 86+5));
        list.add(new SchemaMigration("CREATE INDEX IX_SystemSettings_Section_KeyField ON SystemSettings (Section, KeyField);", 87+5));
        list.add(new SchemaMigration("CREATE TABLE Tabs (TabID INTEGER NOT NULL, TabCaption CHAR COLLATE NOCASE NOT NULL, IsInspection INTEGER NOT NULL, Inactive INTEGER NOT NULL, TabKey TEXT NOT NULL, Fields BLOB, IncompleteWarningHelpPage TEXT COLLATE NOCASE, PRIMARY KEY (TabID));", 88+5));
        list.add(new SchemaMigration("CREATE TABLE TermsAndConditions (TermsAndConditionsID INTEGER NOT NULL, ShortDescription TEXT NOT NULL, FullText TEXT NOT NULL, AffirmativeButtonText TEXT NOT NULL, NegativeButtonText TEXT NOT NULL, BranchGuid TEXT COLLATE NOCASE, Ordinal INTEGER NOT NULL, FieldID INTEGER NOT NULL, InActive INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (TermsAndConditionsID));", 89+5));
        // Version 95. One row per RecordGuid regardless of letter case, since the key uses NOCASE;
        // a second row for the same GUID violates the key even if TableName differs.
        list.add(new SchemaMigration("CREATE TABLE Tombstone (RecordGuid CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, TableName CHAR COLLATE NOCASE NOT NULL, IsDirty INTEGER NOT NULL DEFAULT 0);", 90+5));
        // Version 97. RemotePayment and PaymentTypeId are NOT NULL without defaults; the IsDirty
        // flag defaults to 0 like the other tables.
        list.add(new SchemaMigration("CREATE TABLE Transactions (TransactionGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, AppointmentGUID CHAR COLLATE NOCASE NOT NULL, Description CHAR COLLATE NOCASE, TransactionDate TEXT NOT NULL, PaymentTypeId INTEGER NOT NULL, Amount NUMERIC NOT NULL, DiscountAmount NUMERIC, AuthorisationCode CHAR COLLATE NOCASE, RemotePayment INTEGER NOT NULL, CreditCardNumber CHAR COLLATE NOCASE, CreditCardExpiry CHAR COLLATE NOCASE, NameOnCard CHAR COLLATE NOCASE, CreditCardType INTEGER, IsDirty INTEGER NOT NULL DEFAULT 0, ReceiptNumber CHAR COLLATE NOCASE);", 92+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Transactions_AppointmentGUID ON Transactions (AppointmentGUID);", 93+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Transactions_IsDirty ON Transactions (IsDirty);", 94+5));
        list.add(new SchemaMigration("CREATE TABLE Tutorial (TutorialID INT NOT NULL, TutorialName TEXT NOT NULL, TutorialDescription TEXT NOT NULL, HelpPageList TEXT NOT NULL, RequiredMinVersion NUMERIC, CreatedOn TEXT NOT NULL, IsMandatory INT NOT NULL DEFAULT 0, Inactive INT NOT NULL DEFAULT 0, PRIMARY KEY (TutorialID));", 96+5));
        list.add(new SchemaMigration("CREATE TABLE TypeResultCodes (TypeResultCodeId INTEGER NOT NULL, ResultCodeId INTEGER NOT NULL, TypeId INTEGER NOT NULL, ResultCode CHAR COLLATE NOCASE NOT NULL, ResultName CHAR COLLATE NOCASE NOT NULL, ButtonLabel CHAR COLLATE NOCASE NOT NULL, IsDefault INTEGER NOT NULL, Ordinal INTEGER NOT NULL, InActive INTEGER NOT NULL, ResultImage BLOB, RecommendPhoto INTEGER DEFAULT 0, PRIMARY KEY (TypeResultCodeId));", 98+5));
        list.add(new SchemaMigration("CREATE INDEX IX_TypeResultCodes_TypeId ON TypeResultCodes (TypeId);", 99+5));
        list.add(new SchemaMigration("CREATE TABLE Types (TypeID INTEGER NOT NULL, TypeName CHAR COLLATE NOCASE NOT NULL, Ordinal INTEGER, InActive INTEGER NOT NULL, IsDamageType INTEGER NOT NULL, ReportCode CHAR COLLATE NOCASE, Forms BLOB, Sections BLOB, PRIMARY KEY (TypeID));", 100+5));
        list.add(new SchemaMigration("CREATE TABLE Users (UserID INTEGER NOT NULL, CompanyGUID CHAR COLLATE NOCASE, BranchGUID CHAR COLLATE NOCASE, LogonName CHAR COLLATE NOCASE, PasswordHash CHAR COLLATE NOCASE, NetworkAccount CHAR COLLATE NOCASE, Code CHAR COLLATE NOCASE, FullName CHAR COLLATE NOCASE NOT NULL, Phone CHAR COLLATE NOCASE, Mobile CHAR COLLATE NOCASE, Email CHAR COLLATE NOCASE, Address CHAR COLLATE NOCASE, IsMobile INTEGER NOT NULL, AccountDisabled INTEGER, LastInspectionNo INTEGER, FirstName CHAR COLLATE NOCASE NOT NULL, LastName CHAR COLLATE NOCASE NOT NULL, IntranetAccessOnly INTEGER NOT NULL, Signature BLOB, Branch CHAR COLLATE NOCASE, RoleCode CHAR COLLATE NOCASE, InspectorProducts TEXT COLLATE NOCASE, AssociatedBranches TEXT COLLATE NOCASE, PRIMARY KEY (UserID));", 101+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Users_LogonName ON Users (LogonName);", 102+5));
        // Version 108. IsModified is NOT NULL without a default and must be given on insert;
        // further Vehicle columns are appended by ALTER TABLE from version 131 on.
        list.add(new SchemaMigration("CREATE TABLE Vehicle (VehicleGUID CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, CompanyGUID CHAR COLLATE NOCASE, OwnerName CHAR COLLATE NOCASE, VehicleTypeID INTEGER, Registration CHAR COLLATE NOCASE, StateID INTEGER, ChassisNumber CHAR COLLATE NOCASE, VINNumber CHAR COLLATE NOCASE, EngineNumber CHAR COLLATE NOCASE, YearOfManufactureID INTEGER, OriginID INTEGER, NumSeatsID INTEGER, NumDoorsID INTEGER, DrSideID INTEGER, EngineTypeID INTEGER, FuelSystemID INTEGER, CCRating INTEGER, CCRatingTypeID INTEGER, EnCylindersID INTEGER, EnInductionID INTEGER, EnKW INTEGER, FuelMainID INTEGER, FuelAlternativeID INTEGER, ExpectedUsageID INTEGER, UsageTypeID INTEGER, MileageTypeID INTEGER, ExtColour1ID INTEGER, ExtColour2ID INTEGER, IntMaterialID INTEGER, IntTrimID INTEGER, TransTypeID INTEGER, TransDriveID INTEGER, TransGearsID INTEGER, BodyTypeID INTEGER, SecurityCode CHAR COLLATE NOCASE, RadioCode CHAR COLLATE NOCASE, KeyNumber CHAR COLLATE NOCASE, IsModified INTEGER NOT NULL, YearFirstReg INTEGER, YearFirstRegisteredId INTEGER, EOTDate TEXT COLLATE NOCASE, VendorRef CHAR COLLATE NOCASE, RedBookCode CHAR COLLATE NOCASE, CompliancePlate CHAR COLLATE NOCASE, CompliancePlateMonthID INTEGER, CompliancePlateYearID INTEGER, CompliancePlateStatus INTEGER, BuildMonthID INTEGER, BuildYearID INTEGER, IsDirty INTEGER NOT NULL DEFAULT 0, FullDescription CHAR COLLATE NOCASE, ExternalId INTEGER, DatePurchased TEXT COLLATE NOCASE, StockNumber CHAR COLLATE NOCASE, BranchGuid CHAR COLLATE NOCASE, VehicleDataCode CHAR COLLATE NOCASE, StatusCode CHAR COLLATE NOCASE, DateSold TEXT COLLATE NOCASE, VehicleInfo BLOB, SalesInfo BLOB, MakeID INTEGER, ModelID INTEGER, VariantID INTEGER, BranchCode CHAR COLLATE NOCASE, Price NUMERIC);", 103+5));
        list.add(new SchemaMigration("CREATE INDEX IX_Vehicle_IsDirty ON Vehicle (IsDirty);", 104+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VEHICLE_MAKEID ON Vehicle (MakeID);", 105+5));
        // Version 112, keyed by SourceCode with NOCASE. Versions 113 to 119 add its indexes and
        // require this table first.
        list.add(new SchemaMigration("CREATE TABLE VehicleDescriptions (SourceCode CHAR PRIMARY KEY COLLATE NOCASE NOT NULL, VehicleClassificationID INTEGER, MakeID INTEGER NOT NULL, ModelID INTEGER NOT NULL, VariantID INTEGER, YearID INTEGER NOT NULL, BodyTypeID INTEGER, BuildMonthID INTEGER, BuildYearID INTEGER, EnCylindersID INTEGER, FuelMainID INTEGER, FuelSystemID INTEGER, NumDoorsID INTEGER, TransGearsID INTEGER, TypeTransID INTEGER, EngineSizeID INTEGER, DriveID INTEGER, VINMask CHAR COLLATE NOCASE, DateIntroduced TEXT COLLATE NOCASE, DateDiscontinued TEXT COLLATE NOCASE, NewPrice INTEGER, RetailPrice INTEGER, TradePrice INTEGER, TradePrice2 INTEGER, AvgODO INTEGER, Category CHAR COLLATE NOCASE, GearLocationID CHAR COLLATE NOCASE, StandardFeatures TEXT COLLATE NOCASE, OptionalFeatures TEXT COLLATE NOCASE, FullDescription TEXT COLLATE NOCASE, SeatsID INT);", 107+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_MakeID ON VehicleDescriptions (MakeID);", 108+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_DateDiscontinued ON VehicleDescriptions (DateDiscontinued);", 109+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_DateIntroduced ON VehicleDescriptions (DateIntroduced);", 110+5));
        // A composite index can serve any query that filters on a leftmost prefix of its columns,
        // such as MakeID and ModelID; a filter on BodyTypeID alone gets no benefit from it.
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_MakeID_ModelID_EngineSizeID_BodyTypeID ON VehicleDescriptions (MakeID, ModelID, EngineSizeID, BodyTypeID);", 111+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_MakeID_ModelID_EngineSizeID_YearId ON VehicleDescriptions (MakeID, ModelID, EngineSizeID, YearID);", 112+5));
        // Version 118, the widest index, covering six columns in the order they must be matched
        // from the left.
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_MakeID_ModelID_VariantID_YearID_BodyTypeID_VehicleClassificationID ON VehicleDescriptions (MakeID, ModelID, VariantID, YearID, BodyTypeID, VehicleClassificationID);", 113+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleDescriptions_VehicleClassificationID ON VehicleDescriptions (VehicleClassificationID);", 114+5));
        list.add(new SchemaMigration("CREATE TABLE VehicleDescriptionsPriceAdjustment (PriceAdjustmentID INTEGER NOT NULL, Category CHAR COLLATE NOCASE, AdjType CHAR COLLATE NOCASE, UptoODO INTEGER, AdjValue INTEGER, UpdatedOn TEXT COLLATE NOCASE, PRIMARY KEY (PriceAdjustmentID));", 116+5));
        list.add(new SchemaMigration("CREATE TABLE VehicleTypeYearFeatures (VehicleTypeId INTEGER NOT NULL, YearLookupId INTEGER NOT NULL, FeatureLookupId INTEGER NOT NULL, IsOptional INTEGER NOT NULL, InActive INTEGER NOT NULL, PRIMARY KEY (VehicleTypeId, YearLookupId, FeatureLookupId));", 117+5));
        list.add(new SchemaMigration("CREATE TABLE VehicleTypes (VehicleTypeID INTEGER NOT NULL, ParentID INTEGER, VehicleDescription CHAR COLLATE NOCASE NOT NULL, InActive INTEGER NOT NULL, ExternalCode CHAR COLLATE NOCASE, CategoryID INTEGER, PRIMARY KEY (VehicleTypeID));", 119+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleTypes_ExternalCode ON VehicleTypes (ExternalCode);", 120+5));
        list.add(new SchemaMigration("CREATE INDEX IX_VehicleTypes_ParentID ON VehicleTypes (ParentID);", 121+5));
        list.add(new SchemaMigration("CREATE TABLE ViewedUserTutorial (TutorialID INT NOT NULL, UserID INT NOT NULL, ViewedDate TEXT NOT NULL, IsDirty INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (TutorialID, UserID));", 122+5));
        // Version 128, the first ALTER TABLE. SQLite accepts ADD without the COLUMN keyword, and
        // keywords are case-insensitive, so ALTER Table and ALTER TABLE in later entries behave
        // the same.
        list.add(new SchemaMigration("ALTER Table Contacts ADD Salutation text NULL COLLATE NOCASE", 123+5));
        list.add(new SchemaMigration("ALTER Table Contacts ADD CompanyName text NULL COLLATE NOCASE", 124+5));
        // Version 130. SQLite only accepts ADD with NOT NULL when a non-null default is given,
        // which is why every NOT NULL addition in this list carries DEFAULT 0; existing rows take
        // that default.
        list.add(new SchemaMigration("ALTER Table Products ADD UseManualDamageComments integer NOT NULL DEFAULT 0", 125+5));
        list.add(new SchemaMigration("ALTER Table Vehicle ADD VehicleStatusDescription text NULL COLLATE NOCASE", 126+5));
        list.add(new SchemaMigration("ALTER Table Vehicle ADD PurgeVehicle integer NOT NULL DEFAULT 0", 127+5));
        // Version 133. A nullable column with no default, so rows already in Vehicle get NULL for
        // FormData.
        list.add(new SchemaMigration("ALTER Table Vehicle ADD FormData TEXT NULL", 128+5));
        // Version 134. SQLite does not enforce the length in char(4) or char(50); it only gives
        // the column text affinity.
        list.add(new SchemaMigration("ALTER TABLE Components ADD Column AuxDataTypeCode char(4) COLLATE NOCASE", 129+5));
        list.add(new SchemaMigration("ALTER Table Components ADD Column AuxCaption char(50) COLLATE NOCASE", 130+5));
        list.add(new SchemaMigration("ALTER Table Components ADD Column AuxMandatory integer NOT NULL default 0", 131+5));
        list.add(new SchemaMigration("ALTER Table Components ADD Column AuxDataConfig text COLLATE NOCASE", 132+5));
        list.add(new SchemaMigration("ALTER Table Vehicle ADD Column StockListInfo text COLLATE NOCASE", 133+5));
        // Version 139, a new table added after the ALTER steps; its index at 140 must come after
        // it.
        list.add(new SchemaMigration("CREATE TABLE AppointmentLog(AppointmentLogGUID text PRIMARY KEY NOT NULL COLLATE NOCASE, InspectionAppointmentGUID text NOT NULL COLLATE NOCASE, ContactGUID text NULL COLLATE NOCASE, LogDateTime text NOT NULL, LogTypeID integer NOT NULL, AppointmentTimeConfirmation text NULL, Notes text NULL, UpdatedOn text NOT NULL, UpdatedByUserName char(50) NOT NULL, IsDirty integer NOT NULL DEFAULT 0);", 134+5));
        list.add(new SchemaMigration("CREATE INDEX IX_AppointmentLog_InspectionAppointmentGUID ON AppointmentLog (InspectionAppointmentGUID);", 135+5));
        list.add(new SchemaMigration("ALTER TABLE Users ADD COLUMN UseDashboard integer NOT NULL DEFAULT 0", 136+5));
        list.add(new SchemaMigration("ALTER Table Products ADD COLUMN AllowCostingComments integer NOT NULL Default 0", 137+5));
        list.add(new SchemaMigration("ALTER Table Products ADD COLUMN RequiresCustomer integer NOT NULL DEFAULT 0", 138+5));
        list.add(new SchemaMigration("ALTER Table Products ADD COLUMN IconType char(6) NULL", 139+5));
        list.add(new SchemaMigration("ALTER Table Products ADD COLUMN Notes char(255) NULL", 140+5));
        list.add(new SchemaMigration("ALTER TABLE Products ADD COLUMN UseExtraInfo integer NOT NULL DEFAULT 0", 141+5));
        // Version 147. Notifications receives six nullable columns across versions 147 to 152,
        // each a separate statement because each ALTER TABLE adds one column.
        list.add(new SchemaMigration("ALTER TABLE Notifications ADD COLUMN InspectionGUID char(38) NULL COLLATE NOCASE", 142+5));
        list.add(new SchemaMigration("ALTER TABLE Notifications ADD COLUMN Description char(100) NULL", 143+5));
        list.add(new SchemaMigration("ALTER TABLE Notifications ADD COLUMN URL text NULL", 144+5));
        list.add(new SchemaMigration("ALTER TABLE Notifications ADD COLUMN ExpiryDateTime text NULL", 145+5));
        list.add(new SchemaMigration("ALTER TABLE Notifications ADD COLUMN ProductID integer NULL", 146+5));
        list.add(new SchemaMigration("ALTER TABLE Notifications ADD COLUMN UserID integer NULL", 147+5));
        list.add(new SchemaMigration("ALTER Table Companies ADD COLUMN MaxLimit char(20) NULL", 148+5));
        // Versions 154 to 157 rebuild Contacts in four steps that must run in this order: create
        // the new table, copy rows, drop the old table, rename. Contacts_new keeps the earlier
        // columns in the same positions, allows NULL in AppointmentGuid and MemberStatusId, and
        // appends four new nullable columns.
        list.add(new SchemaMigration("CREATE TABLE Contacts_new (ContactGUID char PRIMARY KEY NOT NULL COLLATE NOCASE, AppointmentGuid char NULL COLLATE NOCASE, CompanyGUID char COLLATE NOCASE, FullName char COLLATE NOCASE, Address char COLLATE NOCASE, City char COLLATE NOCASE, PostalAddress char COLLATE NOCASE, DayTimePhone char COLLATE NOCASE, DaytimePhoneExt char COLLATE NOCASE, AfterHoursPhone char COLLATE NOCASE, Mobile char COLLATE NOCASE, Fax char COLLATE NOCASE, Work char COLLATE NOCASE, Email char COLLATE NOCASE, Number char COLLATE NOCASE, MemberStatusId integer NULL, IsApprovedDebtor integer NOT NULL, ContactTypeCode char COLLATE NOCASE, Address2 char COLLATE NOCASE, Address3 char COLLATE NOCASE, Suburb char COLLATE NOCASE, State char COLLATE NOCASE, PostCode char COLLATE NOCASE, IsDirty integer NOT NULL DEFAULT 0, MemberStatusDescription char COLLATE NOCASE, StateID int NULL, Salutation text NULL COLLATE NOCASE, CompanyName text NULL COLLATE NOCASE, LicenceNumber char NULL COLLATE NOCASE, LicenceExpiryDate text NULL, FirstName char NULL, LastName char NULL)", 149+5));
        // Version 155. INSERT without a column list fills Contacts_new by position, so the SELECT
        // names the 28 existing columns in table order and adds four NULLs for the new ones. It
        // reads Salutation and CompanyName, so it depends on the ALTER steps at versions 128 and
        // 129 having run.
        list.add(new SchemaMigration("INSERT INTO Contacts_new SELECT ContactGUID, AppointmentGuid, CompanyGUID, FullName, Address, City, PostalAddress, DayTimePhone, DaytimePhoneExt, AfterHoursPhone, Mobile, Fax, Work, Email, Number, MemberStatusId, IsApprovedDebtor, ContactTypeCode, Address2, Address3, Suburb, State, PostCode, IsDirty, MemberStatusDescription, StateID, Salutation, CompanyName, NULL as LicenceNumber, NULL as LicenceExpiryDate, NULL as FirstName, NULL as LastName FROM Contacts", 150+5));
        // Version 156. IF EXISTS keeps the drop from failing when Contacts is absent; the rows are
        // already copied into Contacts_new by the step above.
        list.add(new SchemaMigration("DROP TABLE IF EXISTS Contacts", 151+5));
        // Version 157. After the rename, later steps such as versions 165 and 166 alter the table
        // under its old name, Contacts.
        list.add(new SchemaMigration("ALTER TABLE Contacts_new RENAME TO Contacts", 152+5));
        // Version 158. The char(38) sizes are not enforced, as noted for version 134.
        list.add(new SchemaMigration("CREATE TABLE ContactImage (ContactImageGUID char(38) PRIMARY KEY NOT NULL COLLATE NOCASE, ContactGUID char(38) NOT NULL, ImageType char(10) NOT NULL, Inactive integer NOT NULL, BytesIndexSentTo integer NULL, IsDirty integer NOT NULL DEFAULT 0);", 153+5));
        list.add(new SchemaMigration("ALTER TABLE Products ADD COLUMN LinkedToLead integer NOT NULL DEFAULT 0", 154+5)); 
        list.add(new SchemaMigration("ALTER TABLE Products ADD COLUMN RequiresLicence integer NOT NULL DEFAULT 0", 155+5));
        list.add(new SchemaMigration("ALTER TABLE Inspections ADD COLUMN ContactGUID char(38) NULL", 156+5));
        list.add(new SchemaMigration("CREATE TABLE Journey (JourneyID integer PRIMARY KEY NOT NULL, StartDateTime text NULL, EndDateTime text NULL, StatusCode char(50) NULL, DriverID integer NULL, IsDirty integer NOT NULL DEFAULT 0);", 157+5));
        list.add(new SchemaMigration("CREATE TABLE CommentTypes (CommentTypeID integer PRIMARY KEY NOT NULL, CommentType char(50) NOT NULL, InActive integer NOT NULL DEFAULT 0, ColourID integer NULL DEFAULT 0);", 158+5));
        list.add(new SchemaMigration("ALTER TABLE Products ADD COLUMN configXML text NULL", 159+5));
        // Version 165. DEFAULT 0 NOT NULL is the same constraint as NOT NULL DEFAULT 0; the order
        // of the clauses does not matter.
        list.add(new SchemaMigration("ALTER TABLE Contacts ADD COLUMN InActive integer DEFAULT 0 NOT NULL", 160+5));
        list.add(new SchemaMigration("ALTER TABLE Contacts ADD COLUMN UserID integer NULL", 161+5));
        list.add(new SchemaMigration("ALTER TABLE Inspections ADD COLUMN StockNumber text NULL", 162+5));
        list.add(new SchemaMigration("ALTER TABLE Inspections ADD COLUMN ExternalID integer NULL", 163+5));
        list.add(new SchemaMigration("ALTER TABLE InspectionMedia ADD COLUMN Ordinal integer DEFAULT 0 NOT NULL", 164+5));
        list.add(new SchemaMigration("ALTER TABLE InspectionMedia ADD COLUMN Tag text NULL", 165+5));
        list.add(new SchemaMigration("ALTER TABLE Vehicle ADD COLUMN DepartmentID integer NULL", 166+5));
        // Version 172; the next entry is 174, so 173 is unused. Existing Branches rows receive 0
        // for BranchID from the default.
        list.add(new SchemaMigration("ALTER TABLE Branches ADD COLUMN BranchID integer NOT NULL DEFAULT 0", 167+5));
        // Version 174. Only entries are listed here; whether unused numbers such as 173 matter
        // depends on the code that applies the list.
        list.add(new SchemaMigration("ALTER TABLE Vehicle ADD COLUMN OnLoanBranchGUID char(38) NULL COLLATE NOCASE", 169+5));
        list.add(new SchemaMigration("ALTER Table LookupValues ADD OnlyFor char(100) NULL COLLATE NOCASE", 170+5));
        list.add(new SchemaMigration("ALTER TABLE Contacts ADD COLUMN ExternalReference text NULL", 171+5));
        list.add(new SchemaMigration("ALTER TABLE Contacts ADD COLUMN DMSContactID text NULL", 172+5));
        list.add(new SchemaMigration("ALTER TABLE Contacts ADD COLUMN DateOfBirth text NULL", 173+5));
        list.add(new SchemaMigration("ALTER TABLE Products ADD COLUMN InterfaceCode text NULL", 174+5));
        list.add(new SchemaMigration("ALTER TABLE Users ADD COLUMN InterfaceCode text NULL", 175+5));
        list.add(new SchemaMigration("ALTER TABLE Users ADD COLUMN InterfaceAuxCode text NULL", 176+5));
        list.add(new SchemaMigration("ALTER TABLE Users ADD COLUMN BranchId integer NULL", 177+5));
        list.add(new SchemaMigration("CREATE TABLE InspectionAdditionalData (InspectionAdditionalDataGuid char(38) PRIMARY KEY NOT NULL COLLATE NOCASE, InspectionGuid char(38) NOT NULL COLLATE NOCASE, Type char(50) NOT NULL, SubType char(50), Data text NOT NULL COLLATE NOCASE, UpdatedOn text NOT NULL, InActive integer NOT NULL, IsDirty integer NOT NULL DEFAULT 0);", 178+5));
        list.add(new SchemaMigration("ALTER TABLE TermsAndConditions ADD COLUMN DepartmentID integer NULL", 179+5));
        list.add(new SchemaMigration("ALTER TABLE InspectionMedia ADD COLUMN MD5 text NULL", 180+5));
        list.add(new SchemaMigration("ALTER TABLE ContactImage ADD COLUMN MD5 text NULL", 181+5));
        list.add(new SchemaMigration("ALTER TABLE Branches ADD COLUMN StateID integer NULL", 182+5));
        list.add(new SchemaMigration("ALTER TABLE TypeResultCodes ADD COLUMN MandatoryPhoto integer NULL DEFAULT 0", 183+5));
        list.add(new SchemaMigration("ALTER TABLE Contacts ADD COLUMN MemberTypeId integer NULL", 184+5));
        // Version 190. The extra spaces inside the column list are ignored by the parser.
        // IsPrimary, IsDirty and InActive all default to 0, and no column other than the key is
        // required.
        list.add(new SchemaMigration("CREATE TABLE ContactLicence (    ContactLicenceGUID char(38) PRIMARY KEY NOT NULL COLLATE NOCASE,    InspectionGUID     char(38) COLLATE NOCASE,    ContactGUID        char(38) COLLATE NOCASE,    LicenceNumber      char(50) NULL COLLATE NOCASE,    LicenceExpiryDate  text NULL,    LicenceFirstName   char(100) NULL,    LicenceLastName    char(100) NULL,    LicenceDateOfBirth text NULL,    IsPrimary          integer NOT NULL DEFAULT 0,    IsDirty            integer NOT NULL DEFAULT 0,    InActive           integer NOT NULL DEFAULT 0         );", 185+5));
        // Version 191, which adds a column pointing at ContactLicenceGUID values; it follows the
        // creation of ContactLicence at 190.
        list.add(new SchemaMigration("ALTER TABLE ContactImage ADD COLUMN ContactLicenceGUID char(38) COLLATE NOCASE", 186+5));
        list.add(new SchemaMigration("ALTER TABLE ContactLicence ADD COLUMN SecondImageOverrideReasonId INT NULL", 187+5));
        list.add(new SchemaMigration("ALTER TABLE InspectionImages ADD COLUMN FreeTextComments TEXT NULL", 188+5));
        list.add(new SchemaMigration("ALTER TABLE InspectionMedia ADD COLUMN InspectionImageGuid char(38) NULL", 189+5));
        // Version 195, the highest in the list and the value getLatestVersion returns for the
        // current entries.
        list.add(new SchemaMigration("ALTER TABLE InspectionImages ADD COLUMN InActive INT NOT NULL DEFAULT 0", 190+5));

        // Returns 171 entries, counted one per add call, ordered by ascending version.
        return list;
    }

    /**
     * Derives the newest schema version from the list instead of a stored constant, so appending
     * an entry with a higher version raises the result with no other change.
     */
    public static int getLatestVersion() {
        // The starting value 1 is returned as is if the list is empty or every version is below 1.
        int version = 1;
        // Rebuilds the whole list on each call, since getMigrations caches nothing.
        for(SchemaMigration migration: getMigrations()) {
            // Takes the running maximum, so the result does not depend on list order; with the
            // current entries it ends at 195 from the last entry.
            version = Math.max(version, migration.version);
        }
        // Returns the maximum found, at least 1; duplicated versions do not change the result.
        return version;
    } 
}
