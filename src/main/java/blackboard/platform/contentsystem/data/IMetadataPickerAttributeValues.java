package blackboard.platform.contentsystem.data;

/**
 * One metadata attribute and its value, as chosen in the metadata picker.
 */
public interface IMetadataPickerAttributeValues
{
}
