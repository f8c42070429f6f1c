package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * A card's batch group; its id is the one of BatchGroupEnum.
 */
@Data
@Entity
public class BatchGroup {
    /**
     * Assigned, not generated: each row is inserted with its id.
     */
    @Id
    private int id;
    private String name;
    private boolean active;
}
