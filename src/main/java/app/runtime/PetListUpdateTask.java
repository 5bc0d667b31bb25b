package app.runtime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves a change to the custom pet list and replies: mode 0 sets a pet's
 * animations, mode 1 adds a new pet and selects it.
 */
public final class PetListUpdateTask implements Runnable {

    public final int mode;

    /** mode 1: the new pet's id; mode 0: the pet to update. */
    public final String petId;

    /** mode 1: the record being appended; mode 0: the anims to attach. */
    public final Object payload;
    public final BridgeResultCallback callback;

    /** Add a record + select its species, report the new JSON. */
    public PetListUpdateTask(String petId, JSONObject record, BridgeResultCallback callback) {
        this.mode = 1;
        this.petId = petId;
        this.payload = record;
        this.callback = callback;
    }

    /** Set a pet's anims, report how many it now has. */
    public PetListUpdateTask(BridgeResultCallback callback, ArrayList anims, String petId) {
        this.mode = 0;
        this.callback = callback;
        this.payload = anims;
        this.petId = petId;
    }

    @Override
    public final void run() {
        try {
            BridgeResultCallback cb = this.callback;
            String petId = this.petId;
            Object payload = this.payload;
            switch (mode) {
                case 0: {
                    List<JSONObject> anims = (List<JSONObject>) payload;
                    List<JSONObject> pets = PetRuntime.customPets();
                    List<JSONObject> kept = new ArrayList<>();
                    for (JSONObject pet : pets) {
                        kept.add(pet.getString("id").equals(petId)
                                ? new JSONObject(pet.toString()).put("anims", new JSONArray(anims))
                                : pet);
                    }
                    PetRuntime.saveCustomPets(kept, new JSONObject());
                    cb.invoke(Boolean.TRUE, String.valueOf(anims.size()));
                    break;
                }
                case 1: {
                    JSONObject petRecord = (JSONObject) payload;
                    List<JSONObject> pets = new ArrayList<>(PetRuntime.customPets());
                    pets.add(petRecord);
                    JSONObject patch = new JSONObject().put("species", "custom:".concat(petId));
                    PetRuntime.saveCustomPets(pets, patch);
                    cb.invoke(Boolean.TRUE, petRecord.toString());
                    break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
