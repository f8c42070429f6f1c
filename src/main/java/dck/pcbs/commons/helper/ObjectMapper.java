package dck.pcbs.commons.helper;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

/**
 * Copies the same-named properties of each source into a new object of the given class.
 */
public class ObjectMapper {

    public static <S, D> List<D> mapAll(List<S> sources, Class<D> type) {
        return sources.stream().map(source -> {
            // The class needs a no-argument constructor, or instantiation fails.
            D target = BeanUtils.instantiateClass(type);
            // Copies same-named properties of matching type; the rest keep the new object's
            // defaults.
            BeanUtils.copyProperties(source, target);
            return target;
        }).collect(Collectors.toList());
    }
}
