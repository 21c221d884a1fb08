package antibot.engine;

import com.octo.captcha.CaptchaException;
import com.octo.captcha.CaptchaFactory;
import com.octo.captcha.component.image.backgroundgenerator.BackgroundGenerator;
import com.octo.captcha.component.image.color.SingleColorGenerator;
import com.octo.captcha.component.image.deformation.ImageDeformationByFilters;
import com.octo.captcha.component.image.fontgenerator.FontGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.DecoratedRandomTextPaster;
import com.octo.captcha.component.image.textpaster.TextPaster;
import com.octo.captcha.component.image.textpaster.textdecorator.TextDecorator;
import com.octo.captcha.component.image.wordtoimage.DeformedComposedWordToImage;
import com.octo.captcha.component.image.wordtoimage.WordToImage;
import com.octo.captcha.component.word.wordgenerator.ComposeDictionaryWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.CaptchaEngineException;
import com.octo.captcha.engine.image.ImageCaptchaEngine;
import com.octo.captcha.image.ImageCaptcha;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.ImageFilter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * ImageCaptchaEngine for Gimpy instances.
 * The instance is configured with a background generator, a text decorator
 * and filters on background, text and final image.
 */
public class AntibotGimpyEngine extends ImageCaptchaEngine {

    /**
     * Must hold at least one factory before a captcha is requested, because the random pick fails
     * on an empty list.
     */
    List factories = new ArrayList();

    /**
     * Any of the three filters or the decorator may be null. A null one becomes an empty array, so
     * that stage applies nothing.
     */
    public AntibotGimpyEngine(
            BackgroundGenerator backgroundGenerator,
            TextDecorator textDecorator,
            ImageFilter backgroundFilter,
            ImageFilter textFilter,
            ImageFilter finalFilter) {

        this.backgroundGenerator = backgroundGenerator;
        this.textDecorator = textDecorator;
        this.backgroundFilter = backgroundFilter;
        this.textFilter = textFilter;
        this.finalFilter = finalFilter;

        // build the default Gimpy factory using words from dictionary.txt
        WordGenerator dictionnaryWords = new ComposeDictionaryWordGenerator(
                new TextDictionaryReader(AntibotGimpyEngine.class.getResource(
                        "dictionary.txt")));

        // Fonts range from 30 to 35 points, all based on plain Arial.
        FontGenerator wordnoise = new RandomFontGenerator(new Integer(30),
                new Integer(35), new Font[] { new Font("Arial",
                        Font.PLAIN, 30) });

        // Words are 6 to 7 letters long and pasted in solid black.
        TextPaster letterpaint = new DecoratedRandomTextPaster(new Integer(6),
                new Integer(7), new SingleColorGenerator(Color.black),
                textDecorator == null ? new TextDecorator[] {}
                        : new TextDecorator[] { textDecorator });

        WordToImage word2image = new DeformedComposedWordToImage(wordnoise,
                backgroundGenerator, letterpaint, new ImageDeformationByFilters(
                        backgroundFilter == null ? new ImageFilter[] {}
                                : new ImageFilter[] { backgroundFilter }),
                new ImageDeformationByFilters(textFilter == null ? new ImageFilter[] {}
                        : new ImageFilter[] { textFilter }), new ImageDeformationByFilters(
                        finalFilter == null ? new ImageFilter[] {}
                                : new ImageFilter[] { finalFilter }));

        addFactory(new GimpyFactory(dictionnaryWords, word2image));

        // The constructor always added one factory just above, so this only throws if that add was
        // rejected.
        checkFactoriesSize();
    }

    BackgroundGenerator backgroundGenerator;

    TextDecorator textDecorator;
    ImageFilter backgroundFilter;
    ImageFilter textFilter;
    ImageFilter finalFilter;

    /**
     * Add a factory to the engine. might be internal usage
     * 
     * @param factory
     *                a new factory we use when someone ask for a captcha
     * @return true if added
     */
    public boolean addFactory(ImageCaptchaFactory factory) {

        // No null check is made here; a null factory is only found when it is picked.
        return factories.add(factory);
    }

    /**
     * Add several factories to the engine.
     * 
     * @param factories
     *                the factories to add
     */
    public void addFactories(ImageCaptchaFactory[] factories) {
        for (int i = 0; i < factories.length; i++) {
            this.factories.add(factories[i]);
        }
    }

    /**
     * Set captcha factories for this engine this factories will be used to
     * generate captchas.
     * <p/>
     * </p>
     * 
     * @param factories
     *                The factories we want to use
     * @throws CaptchaEngineException
     *                 if factories parameter is not configured properly
     */
    public void setFactories(CaptchaFactory[] factories)
            throws CaptchaEngineException {

        // no null factories
        if (factories == null || factories.length == 0)
            throw new CaptchaEngineException(
                    "impossible to set null or empty factories");
        // check if our factories are ok (class extention)
        List tempFactories = new ArrayList();

        for (int i = 0; i < factories.length; i++) {
            // Every element must be an ImageCaptchaFactory, since getImageCaptchaFactory casts to
            // that type.
            if (!ImageCaptchaFactory.class.isAssignableFrom(factories[i]
                    .getClass())) {
                throw new CaptchaEngineException(
                        "This factory is not an image captcha factory "
                                + factories[i].getClass());
            }
            tempFactories.add(factories[i]);
        }

        // we change the object state
        this.factories = tempFactories;
    }

    public ImageCaptchaFactory getImageCaptchaFactory() {
        // Picks a factory uniformly with SecureRandom. An empty list makes nextInt throw
        // IllegalArgumentException.
        return (ImageCaptchaFactory) factories.get(myRandom
                .nextInt(factories.size()));
    }

    /**
     * get next captcha from this engine (factory).
     * <p/>
     * </p>
     * 
     * @return the next captcha from this generator (taken from factories) with
     *         default locale (Locale.getDefault())
     */
    public ImageCaptcha getNextImageCaptcha() {
        return getImageCaptchaFactory().getImageCaptcha();
    }

    public ImageCaptcha getNextImageCaptcha(Locale locale) {
        return getImageCaptchaFactory().getImageCaptcha(locale);
    }

    private void checkFactoriesSize() {
        if (factories.size() == 0) {
            throw new CaptchaException(
                    "This gimpy has no factories. Please initialize it properly with the buildInitialFactory() called by the constructor or the addFactory() mehtod later!");
        }
    }

    private Random myRandom = new SecureRandom();

    /**
     * @see com.octo.captcha.engine.CaptchaEngine#getFactories()
     */
    public CaptchaFactory[] getFactories() {

        // Returns a new array, so changing it does not change the engine's list.
        return (CaptchaFactory[]) factories
                .toArray(new CaptchaFactory[factories.size()]);

    }
}
