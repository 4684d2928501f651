/*
 * Translates selected effect ids between 4200 and 4364 into a small set of other ids with one
 * switch and no state. Every id without a case is returned as given.
 */
package com.dravatra.audio;

/** Maps newer effect ids to classic effect ids; unknown ids pass through unchanged. */
public final class CombatAudio {
    /**
     * Many ids share a target. For example, 4204 and 4346 both give 370, and 4323 gives 2544. 4250
     * has no case and comes back as 4250, as do negative or out-of-range ids.
     */
    public static int classicId(int effectId) {
        return switch (effectId) {
            case 4200, 4201, 4202, 4203, 4204, 4205, 4206, 4207, 4208, 4209 -> 370;
            case 4210, 4211 -> 398;
            case 4212 -> 398;
            case 4213 -> 398;
            case 4214 -> 396;
            case 4215 -> 400;
            case 4216 -> 390;
            case 4217 -> 398;
            case 4218 -> 399;
            case 4219 -> 399;
            case 4220 -> 398;
            case 4221 -> 400;
            case 4222 -> 394;
            case 4223 -> 398;
            case 4224 -> 1080;
            case 4225 -> 400;
            case 4226 -> 398;
            case 4227 -> 399;
            case 4300 -> 399;
            case 4301 -> 370;
            case 4302 -> 398;
            case 4303 -> 399;
            case 4304, 4305, 4306, 4307, 4308, 4309, 4310, 4311,
                 4312, 4313, 4314, 4315, 4316 -> 1080;
            case 4317, 4320, 4321, 4324 -> 399;
            case 4318 -> 396;
            case 4319, 4322 -> 398;
            case 4323 -> 2544;
            case 4325, 4326, 4327, 4328 -> 385;
            case 4329, 4330, 4331, 4332, 4333 -> 390;
            case 4334 -> 399;
            case 4335 -> 2544;
            case 4336, 4337, 4338 -> 400;
            case 4339, 4340, 4341, 4342, 4343, 4344, 4345, 4348, 4349 -> 385;
            case 4346 -> 370;
            case 4347 -> 399;
            case 4350, 4351, 4352, 4353, 4354, 4355, 4356, 4357, 4358,
                 4359, 4360 -> 370;
            case 4361, 4362, 4363 -> 385;
            case 4364 -> 399;
            // Ids in the gap 4228..4299 also fall through here unchanged.
            default -> effectId;
        };
    }

    private CombatAudio() {
    }
}
