/**
 * Specializes AshaRevive by overriding firstJob to always return "shop".
 */
public class AshaShop extends AshaRevive {
    
    @Override
    protected String firstJob() {
        return "shop";
    }
}
