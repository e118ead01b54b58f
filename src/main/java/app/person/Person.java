/*
 * Declares a read-only profile model as a tree of interfaces: a top-level Person with scalar
 * getters, presence checks and lists, and nested value types for cover, name, image,
 * organizations, labeled values, nicknames and visibility. Each interface extends Freezable of its
 * own type, so freezing any node yields that same type. Small final classes with private
 * constructors hold int code constants. Nothing here has behaviour; implementations, such as those
 * PersonBuffer hands out, supply it. Almost every member carries @Deprecated.
 */
package app.person;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.common.util.d0_2;

import java.util.List;

@Deprecated
@d0_2
public interface Person extends Freezable<Person> {

    /**
     * Int codes 0 to 2; the private constructor keeps this holder from being instantiated, and the
     * other constant classes in this file follow the same pattern.
     */
    @Deprecated
    public final class Gender {
        @Deprecated
        public static final int OTHER = 2;
        @Deprecated
        public static final int FEMALE = 1;
        @Deprecated
        public static final int MALE = 0;

        private Gender() {
        }
    }

    /**
     * Nine distinct codes covering 0 through 8, declared out of numeric order;
     * getRelationshipStatus returns a plain int, so nothing ties it to these constants by type.
     */
    @Deprecated
    public final class RelationshipStatus {
        @Deprecated
        public static final int symbolAddition = 4;
        @Deprecated
        public static final int symbolUnspecified = 5;
        @Deprecated
        public static final int single = 2;
        @Deprecated
        public static final int inRelationship = 1;
        @Deprecated
        public static final int engaged = 3;
        @Deprecated
        public static final int symbolSubtraction = 6;
        @Deprecated
        public static final int complicated = 7;
        @Deprecated
        public static final int married = 0;
        @Deprecated
        public static final int openrelationship = 8;

        private RelationshipStatus() {
        }
    }

    /**
     * Cover nests two further Freezable types, so the deepest path in this model is Person, then
     * Cover, then CoverAspect or CoverPhoto.
     */
    @Deprecated
    @d0_2
    public interface Cover extends Freezable<Cover> {

        /**
         * Left and top offsets as ints, with two boolean flags.
         */
        @Deprecated
        @d0_2
        public interface CoverAspect extends Freezable<CoverAspect> {
            @Deprecated
            int getLeft();

            @Deprecated
            int getTop();

            @Deprecated
            boolean isRemovedAspect();

            @Deprecated
            boolean isSizeSet();
        }

        /**
         * Width and height are ints; hasPhotoHeight is the only presence check among them.
         */
        @Deprecated
        @d0_2
        public interface CoverPhoto extends Freezable<CoverPhoto> {
            @Deprecated
            int getHeight();

            @Deprecated
            String getUrl();

            @Deprecated
            int getWidth();

            @Deprecated
            boolean hasPhotoHeight();

            @Deprecated
            boolean isAdjustedPhoto();

            @Deprecated
            boolean isDefaultPhoto();
        }

        /**
         * Only one layout code is defined, 0; getCoverLayout returns a plain int rather than this
         * type.
         */
        @Deprecated
        public final class CoverLayout {
            @Deprecated
            public static final int layoutLeft = 0;

            private CoverLayout() {
            }
        }

        @Deprecated
        int getCoverLayout();

        @Deprecated
        CoverAspect getCoverAspect();

        @Deprecated
        CoverPhoto getCoverPhoto();

        @Deprecated
        boolean isLayoutSet();

        @Deprecated
        boolean isLeftImage();

        @Deprecated
        boolean isTopImage();
    }

    /**
     * Pairs a string label and value with an int type code; getEmails returns a list of these.
     */
    @Deprecated
    @d0_2
    public interface LabeledValue extends Freezable<LabeledValue> {

        /**
         * Codes 4 to 7 only; no constant here takes 0 to 3.
         */
        public final class FieldTypes {
            @Deprecated
            public static final int typeOther = 6;
            @Deprecated
            public static final int typeHome = 4;
            @Deprecated
            public static final int typeWork = 5;
            @Deprecated
            public static final int typeMobile = 7;

            private FieldTypes() {
            }
        }

        @Deprecated
        String getLabel();

        @Deprecated
        int getType();

        @Deprecated
        String getValue();

        @Deprecated
        boolean isFormatted();

        @Deprecated
        boolean isSpecial();

        @Deprecated
        boolean isUnknown();
    }

    /**
     * Two codes, 0 and 1.
     */
    @Deprecated
    public final class Relation {
        @Deprecated
        public static final int symbolAddition = 1;
        @Deprecated
        public static final int relationThree = 0;

        private Relation() {
        }
    }

    /**
     * Holds just a URL and a default flag.
     */
    @Deprecated
    @d0_2
    public interface Image extends Freezable<Image> {
        @Deprecated
        String getUrl();

        @Deprecated
        boolean isDefaultImage();
    }

    /**
     * Six string getters; five have matching has methods (additional, formatted, family, given,
     * honorific prefix), while getNameSuffix has none.
     */
    @Deprecated
    @d0_2
    public interface Name extends Freezable<Name> {
        @Deprecated
        String getNameSuffix();

        @Deprecated
        String getAdditionalName();

        @Deprecated
        String getFamilyName();

        @Deprecated
        String getGivenName();

        @Deprecated
        String getHonorificPrefix();

        @Deprecated
        String getFormattedName();

        @Deprecated
        boolean hasAdditionalName();

        @Deprecated
        boolean hasFormattedName();

        @Deprecated
        boolean hasFamilyName();

        @Deprecated
        boolean hasGivenName();

        @Deprecated
        boolean hasHonorificPrefix();

        @Deprecated
        boolean isNameUnknown();
    }

    /**
     * Dates come back as String, so parsing and comparison are left to callers; the type is an
     * int, with codes 0 and 1 defined in OrganizationType below.
     */
    @Deprecated
    @d0_2
    public interface Organization extends Freezable<Organization> {
        @Deprecated
        String getDepartment();

        @Deprecated
        String getDescription();

        @Deprecated
        String getEndDate();

        @Deprecated
        String getLocation();

        @Deprecated
        String getName();

        @Deprecated
        String getStartDate();

        @Deprecated
        String getTitle();

        @Deprecated
        int getType();

        @Deprecated
        boolean isCurrentJob();

        @Deprecated
        boolean isCurrentOrganization();

        @Deprecated
        boolean isDeletedOrganization();

        @Deprecated
        boolean isEnabledOrganization();

        @Deprecated
        boolean isHiddenOrganization();

        @Deprecated
        boolean isPrimaryJob();

        @Deprecated
        boolean isPrimaryOrganization();

        @Deprecated
        boolean isVisibleOrganization();

        @Deprecated
        boolean hasEndDate();

        @Deprecated
        boolean hasStartDate();

        /**
         * Codes 0 and 1, nested inside Organization rather than at Person level like the other
         * code classes.
         */
        @Deprecated
        public final class OrganizationType {
            @Deprecated
            public static final int typeWorkOrg = 0;
            @Deprecated
            public static final int typeSchoolOrg = 1;

            private OrganizationType() {
            }
        }
    }

    @Deprecated
    @d0_2
    public interface Nickname extends Freezable<Nickname> {
        @Deprecated
        String getValue();

        @Deprecated
        boolean isDefaultNickname();

        @Deprecated
        boolean isPreferredNickname();

        @Deprecated
        boolean isVerifiedNickname();
    }

    /**
     * Access level and status code are plain ints, with no constant class defined for them in this
     * interface.
     */
    @Deprecated
    @d0_2
    public interface Visibility extends Freezable<Visibility> {
        @Deprecated
        int getAccessLevel();

        @Deprecated
        int getStatusCode();

        @Deprecated
        boolean isLimitedVisibility();

        @Deprecated
        boolean isPublicVisibility();
    }

    /**
     * Profile getters follow; list-valued ones return the nested types above, and the has and is
     * booleans are separate declared queries, not derived from the getters here.
     */
    @Deprecated
    int getAgeLevel();

    @Deprecated
    String getAboutMe();

    @Deprecated
    String getBirthdayText();

    @Deprecated
    int getCircledCount();

    @Deprecated
    Cover getCover();

    @Deprecated
    String getCurrentLocation();

    @Deprecated
    String getDomain();

    @Deprecated
    List<LabeledValue> getEmails();

    @Deprecated
    String getFamilyName();

    @Deprecated
    int getGender();

    @Deprecated
    Image getImage();

    @Deprecated
    String getId();

    @Deprecated
    String getLanguage();

    @Deprecated
    Name getName();

    @Deprecated
    String getNickname();

    @Deprecated
    List<Organization> getOrganizations();

    @Deprecated
    int getRelation();

    @Deprecated
    String getTagline();

    @Deprecated
    String getUrl();

    @Deprecated
    List<Nickname> getUrls();

    @Deprecated
    Visibility getVisibility();

    @Deprecated
    boolean hasAgeRange();

    @Deprecated
    boolean hasBio();

    @Deprecated
    boolean hasBirthday();

    @Deprecated
    boolean hasCoverInfo();

    @Deprecated
    boolean hasCoverPhoto();

    @Deprecated
    boolean hasEmails();

    @Deprecated
    boolean hasGender();

    @Deprecated
    boolean hasImage();

    @Deprecated
    boolean hasName();

    @Deprecated
    boolean hasNickname();

    @Deprecated
    boolean hasOrganizations();

    @Deprecated
    boolean hasPhoto();

    @Deprecated
    boolean hasPlacesLived();

    @Deprecated
    boolean hasRelations();

    @Deprecated
    boolean hasRelationship();

    @Deprecated
    boolean hasTagline();

    @Deprecated
    boolean hasUrls();

    @Deprecated
    boolean hasVisibility();

    @Deprecated
    boolean isCircled();

    /**
     * Declared directly on Person; none of the nested types declare it.
     */
    @Deprecated
    boolean isFrozen();

    @Deprecated
    boolean isMe();

    @Deprecated
    boolean isPrimary();

    @Deprecated
    boolean isPrimaryEmail();

    @Deprecated
    boolean isPrivate();

    @Deprecated
    boolean isPublic();

    @Deprecated
    boolean isVerified();

    @Deprecated
    int getRelationshipStatus();
}
