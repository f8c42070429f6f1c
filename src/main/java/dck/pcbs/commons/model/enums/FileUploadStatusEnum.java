/*
 * Settlement file statuses, stored by name, so renaming a constant breaks stored rows.
 */
package dck.pcbs.commons.model.enums;

public enum FileUploadStatusEnum {
    GENERATED,
    UPLOADED,
    RECONCILED
}
