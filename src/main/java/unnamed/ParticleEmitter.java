package unnamed;

public final class ParticleEmitter extends Screen implements CommandHandler {
private int spreadX;
		
		/**
		 * 屏幕范围内的发散范围
		 */
		private int spreadY;
		
		/**
		 * 发射口起始坐标
		 */
		private int originX;
private int originY;
		
		/**
		 * 每帧发射的粒子数量
		 */
		private int particleCount;
		
		/**
		 *哪个粒子是下一个
		 */
		private int nextIndex;	
		
		/**
		 * 粒子
		 */
		private Particle[] particles;
		
		/**
		 * 粒子颜色
		 */
		private int color;
private int screenHeight;
private int screenWidth;
		
		/**
		 * 活动范围固定为 320x240,构造参数不使用
		 */
		public ParticleEmitter(int screenWidth, int screenHeight){
			// The arguments are overwritten, so every derived value below comes from 320 and 240.
			ParticleEmitter emitter = this;
			screenWidth = 320;
			screenHeight = 240;
	        emitter.screenWidth = screenWidth;
	        //粒子在屏幕上的活动范围
	        emitter.screenHeight = screenHeight;
	        // The spawn area is a quarter larger than the area and centred on it: spreadX = 240 +
	        // 60 = 300, spreadY = 320 + 80 = 400, originX = (240 - 300) / 2 = -30, originY = (320
	        // - 400) / 2 = -40.
	        emitter.spreadX = emitter.screenHeight + (emitter.screenHeight >> 2);
			emitter.spreadY = emitter.screenWidth + (emitter.screenWidth >> 2);
	        emitter.originX = (emitter.screenHeight - emitter.spreadX) >> 1;
	        emitter.originY = (emitter.screenWidth - emitter.spreadY) >> 1;
	        Particle.setCenter(screenHeight >> 1,screenWidth >> 1);
	        emitter.color = 16777215;
	        emitter.particleCount = 1;
	        int n,l;
        	// The pool holds 16 particles per particle emitted each frame, so each particle is
        	// drawn for 16 frames before it is reset again.
        	Particle[] particles = new Particle[n = emitter.particleCount << 4];
	        l = n;
	        for ( int i = 0; i < l; particles[i] = new Particle(), i++ );
	        emitter.nextIndex = 0;
	        emitter.particles = particles;
	        return;
		}
		
		public final void setColor(int color){
			this.color = color;
		}
		
		public final void setParticleCount(int count){
			if(count > 0 && count != particleCount){
				 int n;
				 Particle[] particles = new Particle[n = count << 4];
				 int l = this.particles.length;
				 int min = Math.min(n, l);
				 System.arraycopy(this.particles, 0, particles, 0, min);
				 // When the pool shrinks this is negative, so the loop adds nothing and the copy
				 // keeps only the first n particles.
				 int offset = n - l;
				 for( int i = 0; i < offset; i++ ){				 
					 particles[l + i] = new Particle();
				 }
				 particleCount = count;
				 this.particles = null;
				 this.particles = particles;
				 // Restarting at 0 keeps nextIndex a multiple of particleCount, which the wrap
				 // check in render relies on.
				 nextIndex = 0;
			}
		}
		
		public final void paint(Graphics g){
			ParticleEmitter self = this;
			ParticleEmitter emitter = self;
			final int originX = emitter.originX;
			final int originY = emitter.originY;
			final int spreadX = emitter.spreadX;
			final int spreadY = emitter.spreadY;
			final Particle[] particles = emitter.particles;
			for(int i = 0; i < emitter.particleCount; i++){
				final int x = originX + LineRenderer.roll(spreadX);
				final int y = originY + LineRenderer.roll(spreadY);
			    particles[emitter.nextIndex++].reset(x,y);
			}
			// nextIndex grows by particleCount each frame and the length is 16 times that, so it
			// lands exactly on length and the equality test is enough.
			if(emitter.nextIndex == particles.length){
				emitter.nextIndex = 0;
			}
			g.setColor(emitter.color);
			for(final Particle particle : emitter.particles){
				 particle.update();
		         particle.draw(g,emitter.screenHeight,emitter.screenWidth);
			}
			return;
		}
	
}
